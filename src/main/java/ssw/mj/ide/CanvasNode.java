/*
 * Models one box of a symbol-table diagram: a column of labels (template), an Obj, or the Struct
 * type of an Obj, each shown as a column of short strings. The caller sets a shared static cursor
 * with setPosition, then paints the nodes of a row in turn; each node lays itself out at the
 * cursor and moves nextX past itself. The next and locals links chain nodes into rows and child
 * rows, and contains only answers hit tests after a first paint.
 */
package ssw.mj.ide;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import ssw.mj.symtab.Obj;
import ssw.mj.symtab.Struct;

class CanvasNode {

    private static final Color objectColor 	= new Color(200, 200, 255);
    private static final Color structColor 	= new Color(220, 174, 255);
    private static final Color textColor 		= Color.black;
    private static final Color arrowColor 	= Color.black;
    private static final String[] objectLabels = { "kind", "name", "type", "next", "adr", "level", "locals" };
    private static final String[] structLabels = { "id", "kind", "elemType", "n", "fields" };
    private static final String[] objectNames = { "Const", "Var", "Type", "Method", "Field", "Program" };
    private static final String[] structNames = { "None", "Int", "Char", "Array", "Class" };
    // struct kinds follow the order of structNames
    private static final String getTypeString(Struct type) {
        switch (type.kind) {
            case 1: return "int";
            case 2: return "char";
            case 3:
            case 4:
                Object o = CanvasPanel.structMap.get(type);
                if (o != null) return o.toString();
            default: return "void";
        }
    }

    private static final int inset 								= 3;	 // distance between text and box
    private static final int stepX 								= 10;	 // distance between nodes in a row
    private static final int arrowSize 							= 3;	 // size of the arrow tip
    private static final int maximumChars 					= 15; // reduce field representation if too many chars
    private static final int template 							= 0;	 // node types
    private static final int objectNode 						= 1;
    private static final int structNode 						= 2;
    //passed by canvas
    static int nextX;		// next free x coord
    static int nextY; 	// next free y coord
    static void setPosition(int x, int y) {
        nextX = x;
        nextY = y;
    }

    private int kind;
    private String fields[];
    private Obj object;
    private Rectangle bounds = null;
    /**
     * arrowX and arrowY hold the three corners of the next-arrow tip and exist only for object
     * nodes; textY holds the baseline of each field line.
     */
    private int arrowX[], arrowY[], textY[];
    CanvasNode next = null; // next node in the row
    CanvasNode locals = null; // first child node

    /** template node */
    CanvasNode(boolean objectTemplate) {
        this.kind = template;
        fields = objectTemplate ? objectLabels : structLabels;
        this.textY = new int[fields.length];
    }

    /** object node */
    CanvasNode(Obj obj) {
        this.kind = objectNode;
        // Index 3 stays empty because the next link is drawn as an arrow on that line instead of
        // as text; obj.kind must be 0 to 5 to index objectNames.
        fields = new String[] {
                objectNames[obj.kind],
                obj.name,
                getTypeString(obj.type),
                "",
                obj.adr + "",
                obj.level + "",
                (obj.locals != null ? "[click]" : "-")
        };
        this.object = obj;
        this.arrowX = new int[3];
        this.arrowY = new int[3];
        this.textY = new int[fields.length];
        checkCharWidths();
    }

    /** struct node */
    CanvasNode(Obj obj, int structId) {
        this.kind = structNode;
        this.fields = new String[] {
                structId + "",
                structNames[obj.type.kind],
                obj.type.kind == 3 ? getTypeString(obj.type.elemType) : "-",
                obj.type.n + "",
                (obj.type.fields != null ? "[click]" : "-")
        };
        this.object = obj;
        this.textY = new int[fields.length];
        checkCharWidths();
    }

    /**
     * Cuts any field longer than 15 characters to its first 15 plus "...", so a 20-character name
     * is shown as 18 characters.
     */
    private void checkCharWidths() {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].length() > maximumChars) fields[i] = fields[i].substring(0, maximumChars) + "...";
        }
    }

    String getString() {
        switch (kind) {
            case objectNode: return object.toString();
            case structNode: return object.type.toString();
            default: return toString();
        }
    }

    public String toString() {
        switch (kind) {
            case template: return "Template";
            case objectNode: return objectNames[object.kind] + ' ' + object.name;
            case structNode: return structNames[object.type.kind] + ' ' + object.name;
        }
        return null;
    }

    boolean contains(Point p) {
        if (bounds != null && bounds.contains(p)) return true;
        else return false;
    }

    /** determines box size, paints strings and arrows of the node
     * and returns next x coordinate for a node in the same row */
    int paint(Graphics g, FontMetrics metrics, int availWidth) {

        // bounds not yet calculated?
        if (bounds == null) {
            // Bounds are measured once, at the cursor position of the first paint, and kept
            // afterwards, so contains keeps testing that area.
            bounds = new Rectangle();
            for (int i = 0; i < fields.length; i++) {
                Rectangle2D r = metrics.getStringBounds(fields[i], g);
                int w = (int)Math.round(r.getWidth());
                int h = (int)Math.round(r.getHeight());
                if (i == 0) { // first entry
                    // getStringBounds is relative to the baseline, so its y is negative by the
                    // ascent; the box therefore starts above the first baseline nextY, with inset
                    // as margin.
                    bounds.x = nextX + (int)Math.round(r.getX()) - inset;
                    bounds.y = nextY + (int)Math.round(r.getY()) - inset;
                    textY[0] = nextY;
                } else {			  // all entries
                    textY[i] = textY[i-1] + h;
                }
                if (w > bounds.width) bounds.width = w;
                bounds.height += h;
            }
            // Example: five fields up to 60 wide and 12 high each give a 66 by 66 box for object
            // and struct nodes, but a template gets 63 by 60, since it is drawn without a box.
            if (kind == template) bounds.width += inset;
            else {
                bounds.width += 2*inset;
                bounds.height += 2*inset;
            }
        }

        /** check if to far right */
        int newX = nextX + stepX + bounds.width;

        // A node that would reach availWidth is not painted and leaves nextX unchanged; the
        // nonzero result, one past its would-be right end, tells the caller it did not fit, while
        // 0 means it was painted.
        if (newX >= availWidth) {
            return newX + 1;
        }

        /** paint filled rect */
        if (kind != template) {
            g.setColor(kind == objectNode ?  objectColor : structColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.draw3DRect(bounds.x, bounds.y, bounds.width, bounds.height, true);
        }

        /** paint strings */
        g.setColor(textColor);
        for (int i = 0; i < fields.length; i++)
            g.drawString(fields[i], nextX, textY[i]);

        /** paint arrow */
        if (kind == objectNode) {
            // The arrow runs along the next line from the box middle across the stepX gap and ends
            // one pixel left of where the following node's box starts; the tip points right at
            // arrowX[0].
            arrowX[0] = newX - inset - 1;
            arrowY[0] = textY[3];
            g.setColor(arrowColor);
            // arrow line
            g.drawLine(arrowX[0], arrowY[0], nextX + bounds.width/2, arrowY[0]);
            // arrow tip
            if (object.next != null) {
                arrowX[1] = arrowX[0] - arrowSize;
                arrowY[1] = arrowY[0] - arrowSize;
                arrowX[2] = arrowX[0] - arrowSize;
                arrowY[2] = arrowY[0] + arrowSize;
                g.fillPolygon(arrowX, arrowY, 3);
                g.drawPolygon(arrowX, arrowY, 3);
            }
            // vertical bar marks the end node
            else g.drawLine(arrowX[0], arrowY[0]-arrowSize, arrowX[0], arrowY[0]+arrowSize);
        }

        // prepare for next node
        nextX = newX;
        return 0;
    }
}
