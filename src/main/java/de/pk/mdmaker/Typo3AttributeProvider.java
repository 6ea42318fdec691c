/*
 * Adds class attributes to table rows while the HTML renderer runs, alternating between the row
 * classes in document order. The odd flag persists across calls and is reset whenever a table node
 * is seen, so each table starts with an odd row.
 */
package de.pk.mdmaker;

import java.util.Map;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.node.Node;
import org.commonmark.renderer.html.AttributeProvider;

class Typo3AttributeProvider implements AttributeProvider {
    boolean odd = true;

    @Override
    public void setAttributes(Node node, String tagName, Map<String, String> attributes) {

        // Alternating row classes restart with each table
        if (node instanceof TableBlock) {
            this.odd = true;
        } else {
            if (node instanceof TableRow) {
                if(odd) {
                    attributes.put("class", "tr-odd");
                } else {
                    attributes.put("class", "odd tr-even");
                }
                // Flips only after a row, so rows one, two and three get odd, even and odd.
                odd = !odd;
            }
        }
    }
}
