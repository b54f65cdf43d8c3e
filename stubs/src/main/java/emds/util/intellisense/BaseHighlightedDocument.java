// Stand-in for the platform's emds.util.intellisense.BaseHighlightedDocument: a document that colors
// its keywords and quoted literals.
package emds.util.intellisense;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class BaseHighlightedDocument extends DefaultStyledDocument {

	private static final long serialVersionUID = 1L;

	/** The pattern of a quoted literal. */
	protected Pattern quoteDelimiter = Pattern.compile("'[^']*'");
	private final Font font;
	private final List<KeyWord> keyWords;

	public BaseHighlightedDocument(Font font, List<KeyWord> keyWords) {
		this.font = font;
		this.keyWords = new ArrayList<KeyWord>(keyWords);
	}

	protected void addKeyWord(KeyWord keyWord) {
		keyWords.add(keyWord);
	}

	protected void removeKeyWords(List<KeyWord> removed) {
		keyWords.removeAll(removed);
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		super.insertString(offset, text, attributes);
		invalidate();
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
		invalidate();
	}

	/** Colors the whole text anew. */
	public void invalidate() {
		SwingUtilities.invokeLater(this::highlight);
	}

	private void highlight() {
		String text;
		try {
			text = getText(0, getLength());
		}
		catch (BadLocationException e) {
			return;
		}
		setCharacterAttributes(0, text.length(), style(Color.BLACK, false), true);
		for (KeyWord keyWord : keyWords) {
			Pattern word = Pattern.compile("\\b" + Pattern.quote(keyWord.getWord()) + "\\b",
					keyWord.isIgnoreCase() ? Pattern.CASE_INSENSITIVE : 0);
			for (Matcher m = word.matcher(text); m.find();)
				setCharacterAttributes(m.start(), m.end() - m.start(), style(keyWord.getColor(), keyWord.isBold()), false);
		}
		for (Matcher m = quoteDelimiter.matcher(text); m.find();)
			setCharacterAttributes(m.start(), m.end() - m.start(), style(Color.BLUE, false), false);
	}

	private SimpleAttributeSet style(Color color, boolean bold) {
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, color);
		StyleConstants.setBold(style, bold);
		StyleConstants.setFontFamily(style, font.getFamily());
		StyleConstants.setFontSize(style, font.getSize());
		return style;
	}
}
