/*
 * Maps each token kind the lexer can produce to a fixed int, and tokenImage turns such a kind back
 * into printable text for messages. The parser, its token objects and error reports all index by
 * these numbers, so the constants and the array order must stay in step.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

public interface ParserConstants {

  /**
   * Kind 0 marks end of input; the numbering after it runs without gaps up to EXTENDED_UNI at 68.
   */
  int EOF = 0;
  int WSPACE = 1;
  int ARGUMENT_LITERAL = 2;
  int INT_A = 3;
  int UINT_A = 4;
  int UINT_H_A = 5;
  int FLOAT_A = 6;
  int MISC_A = 7;
  int NINT_A = 8;
  int CROSS_REF_ARG = 9;
  int ENDIAN_OPTION = 10;
  int PLUS = 11;
  int MINUS = 12;
  int MULTIPLY = 13;
  int POW = 14;
  int DIVIDE = 15;
  int ASSIGN = 16;
  int BIT_AND = 17;
  int BIT_OR = 18;
  int XOR = 19;
  int REM = 20;
  int SHIFTL = 21;
  int SHIFTR = 22;
  int FUNCTION = 23;
  int LPAREN = 24;
  int RPAREN = 25;
  int LBRACE = 26;
  int RBRACE = 27;
  int LBRACKET = 28;
  int RBRACKET = 29;
  int SEMICOLON = 30;
  int COLON = 31;
  int HASH = 32;
  int COMMA = 33;
  int SQUOTE = 34;
  int DERIVATE = 35;
  int NEWLINE = 36;
  int CRETURN = 37;
  int TAB = 38;
  int DOLLAR = 39;
  int QUESTION = 40;
  int T_FORM = 41;
  int T_HR_TAG = 42;
  int T_HLINK = 43;
  int HTTP = 44;
  int TSTREAM = 45;
  int INTEGER_LITERAL = 46;
  int DECIMAL_LITERAL = 47;
  int HEX_LITERAL = 48;
  int OCTAL_LITERAL = 49;
  int FLOATING_POINT_LITERAL = 50;
  int EXPONENT = 51;
  int PLUSMINUS = 52;
  int SH_LEFT = 53;
  int SH_RIGHT = 54;
  int QUOTE = 55;
  int BACKSLASH = 56;
  int QUOTE_CHARSTR = 57;
  int CHARSTR = 58;
  int CHAR = 59;
  int CHAR_FULL = 60;
  int CHAR_DIGIT = 61;
  int CHARSTR_DECLARE = 62;
  int CHARSTR_VECTOR_REF = 63;
  int DECLARE = 64;
  int PRECISION = 65;
  int ACCURACY_EXPRESSION_BEGIN = 66;
  int DATASTRUCT_BEGIN = 67;
  int EXTENDED_UNI = 68;

  /**
   * DEFAULT names a lexical state, not a token kind, so sharing the value 0 with EOF is not a
   * clash.
   */
  int DEFAULT = 0;

  /**
   * Indexed by token kind: quoted entries are the literal text of fixed tokens, angle-bracket
   * entries name pattern tokens. For example, tokenImage[SHIFTL] (21) is "<<" while
   * tokenImage[SH_LEFT] (53) is the single "<", and tokenImage[DERIVATE] (35) is an escaped
   * apostrophe. Inserting a kind means inserting its image at the same index.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "<ARGUMENT_LITERAL>",
    "<INT_A>",
    "<UINT_A>",
    "<UINT_H_A>",
    "<FLOAT_A>",
    "<MISC_A>",
    "<NINT_A>",
    "<CROSS_REF_ARG>",
    "<ENDIAN_OPTION>",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"**\"",
    "\"/\"",
    "\"=\"",
    "\"&\"",
    "\"|\"",
    "\"^\"",
    "\"%\"",
    "\"<<\"",
    "\">>\"",
    "<FUNCTION>",
    "\"(\"",
    "\")\"",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
    "\";\"",
    "\":\"",
    "\"#\"",
    "\",\"",
    "\"`\"",
    "\"\\'\"",
    "<NEWLINE>",
    "<CRETURN>",
    "<TAB>",
    "\"$\"",
    "\"?\"",
    "<T_FORM>",
    "<T_HR_TAG>",
    "<T_HLINK>",
    "<HTTP>",
    "\"%#\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<PLUSMINUS>",
    "\"<\"",
    "\">\"",
    "<QUOTE>",
    "\"\\\\\"",
    "<QUOTE_CHARSTR>",
    "<CHARSTR>",
    "<CHAR>",
    "<CHAR_FULL>",
    "<CHAR_DIGIT>",
    "<CHARSTR_DECLARE>",
    "<CHARSTR_VECTOR_REF>",
    "<DECLARE>",
    "<PRECISION>",
    "<ACCURACY_EXPRESSION_BEGIN>",
    "<DATASTRUCT_BEGIN>",
    "<EXTENDED_UNI>",
  };

}
