/*
 * Highlighting document for the database target script editor. A static initializer fills one
 * shared keyword list with literals, script syntax, condition words, SQL words and function names,
 * each with its color. Every instance hands that list to the base class together with a pattern
 * for quoted string literals.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.util.intellisense.BaseHighlightedDocument;
import emds.util.intellisense.KeyWord;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DBTargetHighlitedDocument extends BaseHighlightedDocument {

  private static final long serialVersionUID = 1L;
  
  /**
   * Shared by all instances and filled only in the static initializer below.
   */
  private static List<KeyWord> DEFAULT_KEYWORDS = new ArrayList<>();
  private static final Color syntaxColor = new Color(128, 0, 64);
  private static final Color sqlColor = new Color(128, 0, 128);
  /**
   * Condition and function words render in the same color as script syntax; only SQL words and
   * literals differ.
   */
  private static final Color conditionColor = syntaxColor;
  private static final Color functionColor = syntaxColor;
  private static final Color literalColor = Color.blue;

  static {
    // Literals use the four-argument KeyWord constructor, unlike the words added through
    // addKeywords.
    DEFAULT_KEYWORDS.add(new KeyWord("null", literalColor, false, true));
    DEFAULT_KEYWORDS.add(new KeyWord("true", literalColor, false, true));
    DEFAULT_KEYWORDS.add(new KeyWord("false", literalColor, false, true));
    addKeywords(syntaxColor, true, "end", "do", "if", "then", "else", "for", "from", "to", "loop");
    addKeywords(syntaxColor, true, "commit", "rollback", "transaction"); 
    addKeywords(syntaxColor, true, "cancel", "operation"); 
    addKeywords(syntaxColor, true, "RESULTMSG", "failure", "error", "warning", "info"); 
    addKeywords(syntaxColor, true, "LOGGER", "severe", "config", "fine",  "finer", "finest");
    addKeywords(conditionColor, true, "not", "or", "and", "exists", "is", "canceled"); 
    addKeywords(sqlColor, true, "insert", "into", "values", "update", "set", "delete", "execsql"); 
    addKeywords(sqlColor, true, "select", "where", "using", "cache", "call"); 
    addKeywords(functionColor, true, "now", "today", "yesterday", "dayBefore", "newID", "newKey", "substring", "strlen", "toDate", "stringToCLOB", "timeToString", "dateToString"); 
  }

  /**
   * Appends one KeyWord per word, all with the same color and flag, in the order given.
   */
  private static void addKeywords(Color color, boolean isBold, String ...keyWords){
    for(String word: keyWords){
      KeyWord keyWord = new KeyWord(word, color, isBold);
      DEFAULT_KEYWORDS.add(keyWord);
    }
  }
  
  public DBTargetHighlitedDocument(Font font) {
    super(font, DEFAULT_KEYWORDS);
    // Matches from a single quote, lazily, to the first closing quote not preceded by a backslash,
    // so 'it\'s' counts as one literal. The dot excludes line breaks, so a literal cannot span
    // lines.
    super.quoteDelimiter = Pattern.compile("\'.*?[^\\\\]'");
  }

}
