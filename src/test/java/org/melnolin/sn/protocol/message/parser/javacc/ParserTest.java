/*
 * Checks that the JavaCC-generated Parser turns description strings into the node trees spelled
 * out in each assertion, and that an argument outside braces is rejected. parse feeds a UTF-8
 * string to a fresh Parser and calls its Description rule with a message id. tree flattens the
 * resulting node tree into one string, so each expected shape fits in a single literal.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ParserTest {

	/**
	 * A new Parser is built for each call, so no parser state carries over between descriptions;
	 * the id passed to Description comes back from getID on the root node.
	 */
	private static TRDescription parse(String description, int id) throws ParseException {
		return new Parser(new ByteArrayInputStream(description.getBytes(StandardCharsets.UTF_8))).Description(id);
	}

	/** Renders a tree as Name"entry"(children...), without the TR prefix. */
	private static String tree(Node node) {
		// substring(2) drops the first two characters of the class name, so the root TRDescription
		// prints as Description.
		StringBuilder sb = new StringBuilder(node.getClass().getSimpleName().substring(2));
		// Only nodes with non-null toString get quoted text, so Expression prints bare while
		// Declaration prints "#md5sum".
		if (node.toString() != null)
			sb.append('"').append(node).append('"');
		// Children are rendered recursively inside parentheses and separated by single spaces,
		// giving for example Multiply"*"(Argument"%hi" Float"0.1").
		if (node.jjtGetNumChildren() > 0) {
			sb.append('(');
			for (int i = 0; i < node.jjtGetNumChildren(); i++)
				sb.append(i > 0 ? " " : "").append(tree(node.jjtGetChild(i)));
			sb.append(')');
		}
		return sb.toString();
	}

	@Test
	void descriptionsParseIntoTheShapesTheInterpretersRead() throws ParseException {
		// The id 7 is read back from the root; the backquoted entry becomes a TextPartLite inside
		// a List, not a TextPart.
		TRDescription md5 = parse("{#md5sum}={0:`9E107D9D372BB6826BD81D3542A419D6`}", 7);
		assertEquals(7, md5.getID());
		assertEquals("Description(Assignment(Declaration\"#md5sum\" GeneralExpression(Expression(Integer\"0\") "
				+ "List(Equation(TextEntryLite(TextPartLite\"9E107D9D372BB6826BD81D3542A419D6\"))))))", tree(md5));

		// Each word before the braces becomes its own TextPart, and the bracketed unit becomes a
		// Unit node under the Assignment.
		assertEquals("Description(TextEntry(TextPart\"Motor\" TextPart\"temperature\") Assignment(Declaration\":temp\" "
				+ "GeneralExpression(Expression(Multiply\"*\"(Argument\"%hi\" Float\"0.1\"))) Unit(TextEntry(TextPart\"m/s\"))))",
				tree(parse("Motor temperature {:temp}={%hi*0.1}[m/s]", 0)));

		// "+-" gives a Precision node whether or not it has spaces around it; division reuses the
		// Multiply node with "/" as its text.
		assertEquals("Description(Assignment(Declaration\":voltage\" GeneralExpression(Expression(Multiply\"*\"(Argument\"%<u\" "
				+ "Float\"0.01\")) Precision\"0.05\") Unit(TextEntry(TextPart\"V\"))) Assignment(Declaration\":current\" "
				+ "GeneralExpression(Expression(Multiply\"/\"(Argument\"%lu\" Integer\"1000\")) Precision\"%hu\")))",
				tree(parse("{:voltage}={%<u*0.01+-0.05}[V] {:current}={%lu/1000 +- %hu}", 0)));

		// Each comma-separated backquoted entry becomes an Equation; "=-1" adds an explicit
		// Integer, while the first entry has none.
		assertEquals("Description(Assignment(Declaration\":mode\" GeneralExpression(Expression(Argument\"%hu\") "
				+ "List(Equation(TextEntryLite(TextPartLite\"Off\")) Equation(TextEntryLite(TextPartLite\"Error!\") Integer\"-1\")))))",
				tree(parse("{:mode}={%hu:`Off`,`Error!`=-1}", 0)));

		// The parentheses in "(%u>>4)&0x0F" leave no node of their own: Shift simply nests under
		// AND.
		assertEquals("Description(TextFormat\"%T1a\"(TextEntry(TextPart\"Status\")) TextSegment\"\n\" TextSegment\"\\t\" "
				+ "Assignment(Declaration\":flags\" GeneralExpression(Expression(AND\"&\"(Shift\">\"(Argument\"%u\" Integer\"4\") "
				+ "Integer\"0x0F\")))) Option\"16\" TextSegment\"%#\" TextSegment\"%th\" HyperLink\"http://example.com/doc:Manual\")",
				tree(parse("%T1a{Status}\n\\t{:flags}={(%u>>4)&0x0F} $16 %# %th %l{http://example.com/doc:Manual}", 0)));

		// "+" and "-" at the same level fold into one Add node whose text "+-" lists the operators
		// in order; a trailing apostrophe becomes Derivate, and a parenthesised precision keeps
		// its Expression node.
		assertEquals("Description(Assignment(Declaration\":sum\" GeneralExpression(Expression(Add\"+-\"(CrossReference(TextPartLite\"t0\") "
				+ "Multiply\"*\"(CrossReference(Integer\"3\" Integer\"2\") Integer\"2\") Derivate(CrossReference(TextPartLite\"t1\")))))) "
				+ "GeneralExpression(Expression(Function\"sqrt\"(Power\"**\"(Argument\"%f\" Integer\"2\"))) "
				+ "Precision(Expression(Derivate(Argument\"%Li\")))))",
				tree(parse("{:sum}={t0+%r(3,2)*2-(t1)'} {sqrt(%f**2)+-(%Li')}", 0)));

		// a structure opened in one message and closed in a later one, and one within a message
		assertEquals("Description(DataStructure(DataStructureBegin\"sensors\" Assignment(Declaration\":t0\" "
				+ "GeneralExpression(Expression(Argument\"%i\")))))", tree(parse("%sensors{ {:t0}={%i}", 1)));
		// A closing brace with no open structure still parses, as a lone DataStructureEnd, which
		// lets a structure span two messages.
		assertEquals("Description(Assignment(Declaration\":t1\" GeneralExpression(Expression(Argument\"%i\"))) DataStructureEnd\"}\")",
				tree(parse("{:t1}={%i} }", 2)));
		// In a nested structure, the inner one takes the first closing brace and the outer one
		// takes the second.
		assertEquals("Description(DataStructure(DataStructureBegin\"a\" DataStructure(DataStructureBegin\"b\" DataStructureEnd\"}\") "
				+ "DataStructureEnd\"}\"))", tree(parse("%a{ %b{ } }", 3)));
	}

	@Test
	void argumentOutsideBracesIsSyntaxError() {
		// "%u" outside braces is not treated as plain text, so parsing must throw.
		assertThrows(ParseException.class, () -> parse("Temperature=%u", 0));
	}
}
