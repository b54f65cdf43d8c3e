package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.SyntaxException;

/**
 * Cursor Position within the source file (Improved parser).
 */
public class SourcePos2
{
  private final String scriptName;
  private final char[] m_text;
  /**
   * This equals the text length. Every read checks m_pos against it, so the position never goes
   * past the end of the text.
   */
  private final int m_maxPos;
  private int m_pos = 0;
  /**
   * The line number is 1-based and is moved forward on each '\n' that the skip methods consume; it
   * is reported in syntax errors.
   */
  private int m_line = 1;
  private boolean restrictedSpace = false;

  /**
   * Restriction Whitespace to SQL compliant mode.
   *
   * If the whitespace is not restricted, the skipSpace() skips all whitespace, including 
   * comment blocks starting with /*, line comments starting with a double dash (--) and line comments starting with #.
   */
  public void restrictWhitespace(boolean restricted)
    {
      this.restrictedSpace = restricted;
    }
    
    public int getLineNr()
    {
      return m_line;
    }
    
    public boolean atEnd()
    {
      return m_pos >= m_maxPos;
    }

    public boolean at(char c)
    {
      return (!atEnd()) && (m_text[m_pos] == c);
    }

  /**
   * Constructor
   *
   * @param  source  the input characters
   */
  public SourcePos2(String source, String scriptName, int linenr)
  {
    this.scriptName = scriptName;
    m_text = source.toCharArray();
    m_maxPos = m_text.length;
    m_line = linenr;
  }

	public SourcePos2(DBMapperScript script, int linenr) {
		this(script.getContent(), script.getName(), linenr);
	}

  /**
   * Throws a SyntaxException containing a message together with the current script position.
   *
   * @param  message   the error message
   * @throws SyntaxException 
   */
  public void syntaxError(String message) throws SyntaxException
  {
    // This always throws. The return type is void, so callers that go on after it rely on the
    // exception to stop them.
    SyntaxException se = new SyntaxException(message, this.scriptName, this.m_line);
    throw se;
  }

  /**
   * Skip the next available skip characters
   *
   * @return true if the position was moved else false
   * @throws SyntaxException 
   */
  public boolean skipSpace() throws SyntaxException
  {
    if (this.restrictedSpace) {
        return skipSQLSpace();
    }
    else {
        return skipAllSpace();
    }
  }

  public boolean skipAllSpace() throws SyntaxException
  {
    int startpos = m_pos;
    boolean withinComment = false;
    while (m_pos < m_maxPos)
    {
      char c = m_text[m_pos];
      if (withinComment) {
        if (c == '*')
        {
          int pos = m_pos+1;
          if (pos < m_maxPos)
          {
            char c2 = m_text[pos];
            if (c2 == '/') {
              withinComment = false;
              // This only moves to the '/'. The m_pos++ at the bottom of the loop then steps past
              // it and closes the comment.
              m_pos = pos;
            }
          }
        }
      }
      else if (Character.isWhitespace(c))
      {
        // whitespace is skipped below
      }
      else if (c == '/')
      {
        int pos = m_pos+1;
        if (pos < m_maxPos)
        {
          char c2 = m_text[pos];
          if (c2 == '*') {
              withinComment = true;
              m_pos = pos+1;
              continue;
          }
        }
        // not space
        break;
      } 
      else if (c == '#')
      {
        // comment line until end of line
        m_pos++;
        while (m_pos < m_maxPos)
        {
          char c2 = m_text[m_pos++];
          if (c2 == '\n')
          {
            m_line++;
            break;
          }
        }
        continue;
      }
      else if (c == '-')
      {
        int pos = m_pos+1;
        if (pos < m_maxPos)
        {
          char c2 = m_text[pos];
          if (c2 == '-') 
          {
            // comment line until end of line
            m_pos = pos+1;
            while (m_pos < m_maxPos)
            {
              c2 = m_text[m_pos++];
              if (c2 == '\n')
              {
                m_line++;
                break;
              }
            }
            continue;
          }
        }
        // not space
        break;
      } 
      else
      {
        // no space to skip
        break;
      }
      m_pos++;
      if (c == '\n') m_line++;
    }

    return (m_pos > startpos);
  }
  
  /**
   * In SQL mode only whitespace and "--" line comments are skipped. Two line ends in a row, even
   * with spaces between them, count as an empty line and raise a SyntaxException. So an empty line
   * inside a statement is an error and never a separator.
   */
  public boolean skipSQLSpace() throws SyntaxException
  {
    if (m_pos >= m_maxPos) return false;

    boolean atLinestart = false;

    int startpos = m_pos;
    while (m_pos < m_maxPos)
    {
      char c = m_text[m_pos];
      if (Character.isWhitespace(c))
      {
        m_pos++;
        if (c == '\n')
        {
          if (atLinestart) syntaxError("invalid empty line within SQL statement");
          atLinestart = true;
          m_line++;
        }
      }
      else
      {
        // reset linestart to false
        atLinestart = false;

        if (c != '-') break;

        int nextPos = m_pos + 1;
        if (nextPos >= m_maxPos) break;

        char c2 = m_text[nextPos];
        if (c2 != '-') break;

        m_pos = nextPos + 1;

        while (m_pos < m_maxPos)
        {
          c2 = this.m_text[this.m_pos];
          if (c2 == '\n') {
            m_pos++;
            atLinestart = true;
            this.m_line++;
            break;
          }
          m_pos++;
        }
      }
    }
    
    return (this.m_pos > startpos);
  }
  
  /**
   * Read a single character
   *
   * @return  the character
   * @throws SyntaxException 
   */
  public char readChar() throws SyntaxException
  {
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");
    return this.m_text[this.m_pos++];
  }
  
  /**
   * Read a filename
   *
   * @return the filename
   * @throws SyntaxException 
   */
  public String expectFilename() throws SyntaxException
  {
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");

	// The name runs up to the next whitespace character, so file names cannot contain spaces.
	int startIndex = this.m_pos;
	while ((this.m_pos < this.m_maxPos) && (!Character.isWhitespace(this.m_text[this.m_pos])))
	{
	  this.m_pos += 1;
	}

    int namelen = this.m_pos - startIndex;

	if (namelen < 1) syntaxError("expected file name");
	String result = new String(this.m_text, startIndex, namelen);

    this.skipSpace();
    return result;
  }

  /**
   * Read an identifier
   *
   * @return the identifier
   * @throws SyntaxException 
   */
  public String expectIdentifier() throws SyntaxException
  {
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");

    char c = this.m_text[this.m_pos];
    if (!Character.isLetter(c)) syntaxError("expected identifier");

	// The first character must be a letter; the following ones may be any Java identifier part,
	// such as digits, '_' or '$'.
	int startIndex = this.m_pos++;
	while ((this.m_pos < this.m_maxPos) && (Character.isJavaIdentifierPart(this.m_text[this.m_pos])))
	{
	  this.m_pos += 1;
	}

	String result = new String(this.m_text, startIndex, this.m_pos - startIndex);
    this.skipSpace();
    return result;
  }
  
  /**
   * Read a variable name enclosed in brackets
   *
   * @return the identifier
   * @throws SyntaxException 
   */
  public String expectVarName() throws SyntaxException
  {
    // No spaces are allowed between the brackets; "(x)" is accepted but "( x )" is not.
    expectChar('(');
    
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");

    char c = this.m_text[this.m_pos];
    if (!Character.isLetter(c)) syntaxError("expected Identifier");

	int startIndex = this.m_pos++;
	while ((this.m_pos < this.m_maxPos) && (Character.isJavaIdentifierPart(this.m_text[this.m_pos])))
	{
	  this.m_pos += 1;
	}

	String result = new String(this.m_text, startIndex, this.m_pos - startIndex);
    
    expectChar(')');
    this.skipSpace();
    return result;
  }

  /**
   * Try to read a literal
   *
   * @return the literal
   * @throws SyntaxException 
   */
  public String expectLiteral() throws SyntaxException
  {
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");

    String result = null;
    char c = this.m_text[this.m_pos];
    // The quoted literal keeps its enclosing quotes, and a doubled quote is taken as an escaped
    // quote. For example, 'it''s' returns 'it''s' as written. A closing quote at the very end of
    // the text raises a SyntaxException, because the parser must look one character ahead.
    if (c == '\'')
    {
      int startIndex = m_pos++;
      while (true)
      {
        if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");
        if (this.m_text[this.m_pos] == '\'')
        {
          this.m_pos += 1;
          if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");
          if  (this.m_text[this.m_pos] != '\'')
          {
             result = new String(this.m_text, startIndex, this.m_pos - startIndex);
             break;
          }
        }
        this.m_pos += 1;
      }
    }
    else
    {
      // A numeric literal is made of digits with an optional fraction, for example "12.5" or
      // "12.". It has no sign, and the only word accepted is the keyword NULL.
      int startIndex = m_pos;
      while ((this.m_pos < this.m_maxPos) && (Character.isDigit(this.m_text[this.m_pos])))
      {
        this.m_pos += 1;
      }
      if (this.m_pos == startIndex)
      {
        boolean isNull = this.readKeyword("NULL");
        if (isNull) return "NULL";
        
        syntaxError("literal value expected");
      }

      if ((this.m_pos < this.m_maxPos) && (this.m_text[this.m_pos] == '.'))
      {
        this.m_pos += 1;
        while ((this.m_pos < this.m_maxPos) && (Character.isDigit(this.m_text[this.m_pos])))
        {
          this.m_pos += 1;
        }
      }

      result = new String(this.m_text, startIndex, this.m_pos - startIndex);
    }

    this.skipSpace();
    return result;
  }

  /**
   * Read a specific keyword
   *
   * @throws SyntaxException 
   */
  public void expectKeyword(String keyword) throws SyntaxException
  {
    if (!readKeyword(keyword)) syntaxError("expected keyword " + keyword);
  }
  
  /**
   * Test if the keyword starts at the current position.
   * 
   * @param keyword the keyword to test.
   * @return true, if the text starts with the keyword, otherwise false.
   */
  public boolean at(String keyword)
  {
    int keylen = keyword.length();
    if (this.m_pos + keylen > this.m_maxPos) return false;
    // nor at the end of a longer word, as "FROM" in "VALIDFROM"
    if (this.m_pos > 0 && Character.isJavaIdentifierPart(keyword.charAt(0))
        && Character.isJavaIdentifierPart(this.m_text[this.m_pos - 1])) return false;

    String text = new String(this.m_text, this.m_pos, keylen);
    // Keywords match without regard to case and only on a whole word, so "NULLABLE" does not match
    // "NULL".
    if (!text.equalsIgnoreCase(keyword)) return false;

    int newpos = this.m_pos + keylen;
    return (newpos == this.m_maxPos) || 
      (!Character.isJavaIdentifierPart(this.m_text[newpos])); 
  }

  /**
   * Try to read a specific keyword
   *
   * @return true if the keyword was found else false
   * @throws SyntaxException 
   */
  public boolean readKeyword(String keyword) throws SyntaxException
  {
    if (!at(keyword)) return false;

    this.m_pos += keyword.length();
    this.skipSpace();
    return true;
  }

  /**
   * Read a decimal number
   *
   * @return the number
   * @throws SyntaxException 
   */
  public int expectInt() throws SyntaxException
  {
    int startIndex = this.m_pos;
    while ((this.m_pos < this.m_maxPos) && (Character.isDigit(this.m_text[m_pos])))
    {
      this.m_pos += 1;
    }
    if (this.m_pos == startIndex) syntaxError("number expected");

    String numeral = new String(this.m_text, startIndex, this.m_pos - startIndex);
    // A long run of digits, such as "9999999999", is beyond int range and throws
    // NumberFormatException instead of SyntaxException.
    int result = Integer.parseInt(numeral);

    skipSpace();
    return result;
  }

  /**
   * Read an SQL name
   *
   * @return the name
   * @throws SyntaxException 
   */
  public String expectSQLName() throws SyntaxException
  {
    String result = null;
    if (this.m_pos >= this.m_maxPos) syntaxError("unexpected end of file");

    char c = this.m_text[this.m_pos];
    // A quoted name may hold any character except '"'. A missing closing quote reads to the end of
    // the text without an error. Both quoted and plain names are returned in upper case.
    if (c == '\"')
    {
      int startIndex = ++this.m_pos;
      while ((this.m_pos < this.m_maxPos) && (this.m_text[this.m_pos] != '\"'))
    	  this.m_pos++;

        result = new String(m_text, startIndex, this.m_pos - startIndex);
        this.m_pos += 1;
    }
    else
    {
      if (!Character.isLetter(c)) syntaxError("expected name");

      int startIndex = this.m_pos++;
      while ((this.m_pos < this.m_maxPos) && (Character.isJavaIdentifierPart(this.m_text[this.m_pos])))
      {
        this.m_pos += 1;
      }

      result = new String(this.m_text, startIndex, this.m_pos - startIndex);
    }
    skipSpace();
    return result.toUpperCase();
  }

  /**
   * Try to read a constant character
   *
   * @param  c  the character
   * @return true if the character was found else false
   * @throws SyntaxException 
   */
  public boolean readConstChar(char c) throws SyntaxException
  {
    // Unlike readConstCharToken, this leaves the whitespace after the character in place.
    if ((this.m_pos < this.m_maxPos) && (this.m_text[this.m_pos] == c))
    {
      this.m_pos += 1;
      return true;
    }

    return false;
  }

  /**
   * Try to read a constant character.
   *
   * @param  c  the character
   * @return true if the character was found else false
   * @throws SyntaxException 
   */
  public boolean readConstCharToken(char c) throws SyntaxException
  {
    if (!readConstChar(c)) return false;

    skipSpace();
    return true;
  }

  /**
   * Expect a character
   *
   * @param  c  the expected value
   * @throws SyntaxException 
   */
  public void expectChar(char c) throws SyntaxException
  {
    if ((this.m_pos >= this.m_maxPos) || (this.m_text[this.m_pos] != c)) syntaxError("expected token " + c);

    this.m_pos += 1;
  }
  
  /**
   * Expect a character and trailing whitespace.
   *
   * @param  c  the expected value
   * @throws SyntaxException 
   */
  public void expectCharToken(char c) throws SyntaxException
  {
    expectChar(c);
    this.skipSpace();
  }
}
