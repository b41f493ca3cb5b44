package net.calrora.client.utils;

/**
 * Holds a word (e.g. a link found in a text) together with its first and last
 * index in the processed text content.
 */
public class StyledWord {
    /**
     * Both stay -1 until set, and the only constructor always overwrites them.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;
    private final String word;

    /**
     * Supplied constructor with params first, last and the original word string to process.
     *
     * @param first the first String index.
     * @param last the last String index.
     * @param word the original String to process for styling.
     */
    public StyledWord(final int first, final int last, final String word) {
        firstIndex = first;
        lastIndex = last;
        this.word = word;
    }

    /**
     * Getter for the first index.
     * @return the first String index.
     */
    public int getFirstIndex() {
        return firstIndex;
    }

    /**
     * Getter for the last index.
     * @return the last String index.
     */
    public int getLastIndex() {
        return lastIndex;
    }

    /**
     * The original word string.
     * @return the word string.
     */
    public String getWord() {
        return word;
    }

    /**
     * Checks if the String index is in the region of the word.
     * @param pos index is checked if in range [first, last]
     * @return true if index is in interval otherwise false.
     */
    public boolean inInterval(final int pos) {
        // Both bounds are inclusive: with first 4 and last 10, positions 4 and 10 are inside and
        // 11 is not.
        return pos >= firstIndex && pos <= lastIndex;
    }

    @Override
    public String toString() {
        return word + "[" + firstIndex + "," + lastIndex + "]";
    }
}
