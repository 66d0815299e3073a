/*
 * Plain mutable record of one dictionary line, filled field by field by
 * KeyboardSupport.parseEntry.
 */
package input;

/** One line of the pinyin dictionary. */
public final class DictionaryEntry {
    public String word;
    /** lower case, syllables run together */
    public String pinyin;
    /** first letter of each syllable */
    public String initials;
    /** matched on the word itself instead of its pinyin */
    public boolean matchWord;
    /**
     * Set by an 'l' in the line's flags field.
     */
    public boolean lowPriority;
}
