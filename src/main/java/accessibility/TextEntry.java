/*
 * Holds a text with one trailing space appended, plus an integer index.
 */
package accessibility;

public class TextEntry {

    public String text;
    public int index;

    public TextEntry(String text1, int index1) {
        this.text = text1 + " ";
        this.index = index1;
    }

    public String getText() {
        return this.text;
    }

}
