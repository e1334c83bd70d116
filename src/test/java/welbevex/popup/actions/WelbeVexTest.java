/*
 * Exercises WelbeVex.main, which turns a msgmap file into an ESQL compute module and returns it as
 * a string. Small helpers feed it: path finds a map on the test classpath, and convert runs it
 * with the same domain for input and output and the module name order. convertText writes
 * generated or edited map text to a temporary file and converts that instead, while map and
 * statement build minimal map XML so single cases need no resource file. The tests only inspect
 * the returned text, matching exact lines and indentation, and count checks that declarations and
 * helper functions are emitted just once.
 */
package welbevex.popup.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * WelbeVex.main on the maps under src/test/resources, as the wizard calls it.
 */
public class WelbeVexTest
{
  private static String path(String map)
  {
    // The leading slash makes the lookup start at the classpath root rather than this class's
    // package.
    return WelbeVexTest.class.getResource("/" + map).getPath();
  }

  private static String convert(String map, String domain, boolean InBRef,
    boolean OutBRef) throws Exception
  {
    // Passing domain twice gives input and output the same domain, and "order" names the module,
    // which yields CREATE COMPUTE MODULE order_Compute.
    return WelbeVex.main(path(map), domain, domain, "order", InBRef, OutBRef);
  }

  private static String read(String map) throws Exception
  {
    return new String(Files.readAllBytes(new File(path(map)).toPath()), "UTF-8");
  }

  /** Writes text to a temporary map and converts it. */
  private static String convertText(String text) throws Exception
  {
    return convertText(text, false);
  }

  private static String convertText(String text, boolean OutBRef) throws Exception
  {
    // Each call gets its own file, removed when the JVM exits, so tests never overwrite each
    // other's maps.
    File map = File.createTempFile("map", ".msgmap");
    map.deleteOnExit();
    Files.write(map.toPath(), text.getBytes("UTF-8"));
    // InBRef is fixed to false here, so text-based cases can vary only OutBRef.
    return WelbeVex.main(map.getPath(), "XMLNSC", "XMLNSC", "order", false, OutBRef);
  }

  /** A map whose MapOperation holds body. */
  private static String map(String body)
  {
    // The prefixes mapping, maplang, msg and xsi are declared here because statement and the
    // tests' own fragments use them in element names and xsi:type values.
    return "<mapping:Mapping xmlns:mapping=\"urn:test:mapping\" xmlns:maplang=\"urn:test:maplang\" "
      + "xmlns:msg=\"urn:test:msg\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
      + "<maplang:MapOperation>" + body + "</maplang:MapOperation></mapping:Mapping>";
  }

  private static String statement(String name, String contents)
  {
    return "<blockContents xsi:type=\"msg:MsgStatement\" mappableName=\"" + name + "\">" + contents
      + "</blockContents>";
  }

  /**
   * A block whose only assignment targets the MQMD header, used to build blocks that contain no
   * body assignment.
   */
  private static final String HEADER_ONLY = statement("MQMD", statement("Format",
    "<value xsi:type=\"maplang:LiteralExpression\" text=\"MQSTR\"/>"));

  private static int count(String text, String part)
  {
    // Splitting with limit -1 keeps trailing empty strings, so an occurrence at the very end still
    // counts: "a;b;" split on ";" gives three pieces, so the count is 2. Pattern.quote makes part
    // literal, so characters such as ( or * are not read as regex.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void assignments() throws Exception
  {
    String esql = convert("assignments.msgmap", "XMLNSC", false, false);
    // The module opens with the generated-file banner and a blank line before the module header.
    assertTrue(esql.startsWith("-- This file contains ESQL generated from a msgmap mapping file\n\n"
      + "CREATE COMPUTE MODULE order_Compute\n"));
    assertTrue(esql.contains("DECLARE ord NAMESPACE 'http://example.com/order';"));
    assertTrue(esql.contains("SET OutputRoot.MQMD.Format = 'MQSTR';"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.Ref = InputRoot.XMLNSC.Order.Id;"));
    // Attributes are addressed with the (XMLNSC.Attribute) qualifier on both the target and the
    // source side.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.(XMLNSC.Attribute)code = "
      + "InputRoot.XMLNSC.Order.(XMLNSC.Attribute)code;"));
    // A source path into the MQMD header maps to InputRoot.MQMD rather than into the body domain.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.Msg = InputRoot.MQMD.MsgId;"));
    assertTrue(esql.endsWith("RETURN TRUE;\n        END;\n\nEND MODULE;"));
  }

  @Test
  public void conditions() throws Exception
  {
    String esql = convert("conditions.msgmap", "XMLNSC", false, false);
    // A condition becomes one IF with an ELSEIF for each further branch, AND and OR kept infix,
    // and branch bodies indented four spaces deeper than the IF.
    assertTrue(esql.contains(
        "            IF InputRoot.XMLNSC.Order.Type = 'A' AND InputRoot.XMLNSC.Order.Qty > 5 THEN\n"
      + "                SET OutputRoot.XMLNSC.Result.Size = 'BIG';\n"
      + "            ELSEIF InputRoot.XMLNSC.Order.Type = 'B' OR InputRoot.XMLNSC.Order.Qty > 2 THEN\n"
      + "                SET OutputRoot.XMLNSC.Result.Size = 'MEDIUM';\n"
      + "            ELSE\n"));
    // The statement that follows the condition in the map must come after END IF, not inside a
    // branch.
    assertTrue(esql.contains("            END IF;\n"
      + "            SET OutputRoot.XMLNSC.Result.After = 'x';\n"));
  }

  @Test
  public void elseWalksEveryStatementOfTheDefault() throws Exception
  {
    String esql = convert("conditions.msgmap", "XMLNSC", false, false);
    // The default branch holds two statements, and both must be written, in order, under ELSE.
    assertTrue(esql.contains("            ELSE\n"
      + "                SET OutputRoot.XMLNSC.Result.Size = 'SMALL';\n"
      + "                SET OutputRoot.XMLNSC.Result.Note = 'none';\n"
      + "            END IF;\n"));
  }

  @Test
  public void statementsAroundAConditionInAMapWithoutWhitespace() throws Exception
  {
    String map = read("conditions.msgmap");
    // The condition first in its parent, then last.
    String esql = convertText(map.replaceAll(">\\s+<", "><"));
    // The After assignment must appear exactly once, after END IF, and not also inside a branch.
    assertEquals(1, count(esql, "= 'x';"));
    assertTrue(esql.contains("END IF;\n            SET OutputRoot.XMLNSC.Result.After = 'x';\n"));
    // (?s) lets .*? cross lines, and the lazy match stops at the nearest closing tag, removing
    // just the After statement so the condition becomes its parent's last child.
    esql = convertText(map.replaceAll("(?s)<blockContents[^>]*mappableName=\"After\">.*?</blockContents>", "")
      .replaceAll(">\\s+<", "><"));
    assertFalse(esql.contains("Hit Exception"));
    // With nothing after the condition, END IF must be followed by a blank line and the closing
    // RETURN TRUE.
    assertTrue(esql.contains("END IF;\n\n        RETURN TRUE;\n"));
  }

  @Test
  public void forEach() throws Exception
  {
    String esql = convert("foreach.msgmap", "XMLNSC", false, false);
    // Each ForEach gets a counter A1, a bound A2 from CARDINALITY, and a reference A1_REF that is
    // moved to the current item on every pass. Target paths take [A1] on the repeated element, and
    // source paths under the loop read through A1_REF.
    assertTrue(esql.contains("            DECLARE A1 INTEGER 1;\n"
      + "            DECLARE A2 INTEGER CARDINALITY(InputRoot.XMLNSC.Order.Item[]);\n"
      + "            DECLARE A1_REF REFERENCE TO InputRoot.XMLNSC.Order.Item[1];\n"
      + "            WHILE A1 <= A2 DO\n"
      + "                MOVE A1_REF TO InputRoot.XMLNSC.Order.Item[A1];\n"
      + "                SET OutputRoot.XMLNSC.Invoice.Line[A1].Code = A1_REF.Code;\n"
      + "                SET OutputRoot.XMLNSC.Invoice.Line[A1].No = A1;\n"));
    assertTrue(esql.contains("                SET A1 = A1 + 1;\n"
      + "            END WHILE;\n"));
  }

  @Test
  public void literalInALoopKeepsSingleQuotes() throws Exception
  {
    String esql = convert("foreach.msgmap", "XMLNSC", false, false);
    // A literal inside the loop body keeps its single-quoted ESQL form.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.Line[A1].Pos = 'X';"));
  }

  @Test
  public void loopIndexEndsWithTheLoop() throws Exception
  {
    String esql = convert("foreach.msgmap", "XMLNSC", false, false);
    // Total comes after the loop and carries no [A1]; the sum over all items is a SELECT with
    // correlation name A, and a blank line separates it from RETURN TRUE.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.Total = "
      + "(SELECT SUM(A) FROM InputRoot.XMLNSC.Order.Item.Qty AS A);\n\n        RETURN TRUE;"));
  }

  @Test
  public void loopBodyStartingWithoutAName() throws Exception
  {
    // Replacing the Line statement's opening tag with a bare blockContents drops its name, so
    // Code, the first named element inside, takes the [A1] index.
    String esql = convertText(read("foreach.msgmap").replace(
      "<blockContents xsi:type=\"msg:MsgStatement\" mappableName=\"Line\">", "<blockContents>"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Invoice.Code[A1] = A1_REF.Code;\n"));
  }

  @Test
  public void functions() throws Exception
  {
    String esql = convert("functions.msgmap", "XMLNSC", false, false);
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.Name = UPPER(InputRoot.XMLNSC.In.Name);"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.Full = "
      + "InputRoot.XMLNSC.In.First || InputRoot.XMLNSC.In.Last;"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.HasName = xpath_exists(InputRoot.XMLNSC.In.Name);"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.HasLast = xpath_exists(InputRoot.XMLNSC.In.Last);"));
    // xpath_exists is called twice, but its CREATE FUNCTION is emitted only once, after the main
    // function's RETURN TRUE.
    assertEquals(1, count(esql, "CREATE FUNCTION xpath_exists(A REFERENCE) RETURNS BOOLEAN"));
    assertTrue(esql.indexOf("CREATE FUNCTION xpath_exists") > esql.indexOf("RETURN TRUE;"));
  }

  @Test
  public void avgHasASpaceBeforeAs() throws Exception
  {
    String esql = convert("functions.msgmap", "XMLNSC", false, false);
    // An average becomes a SUM select divided by a COUNT select over the same path, with a space
    // before AS.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.Mean = (SELECT SUM(A) FROM InputRoot.XMLNSC.In.V AS A)"
      + " / (SELECT COUNT(*) FROM InputRoot.XMLNSC.In.V);\n"));
  }

  @Test
  public void functionsInACondition() throws Exception
  {
    String esql = convert("functions.msgmap", "XMLNSC", false, false);
    // Functions inside a condition are translated the same way as in assignments, and a helper
    // used there is also defined only once.
    assertTrue(esql.contains("IF (SELECT COUNT(*) FROM InputRoot.XMLNSC.In.V) > 2"
      + " AND xpath_yearfromdate(InputRoot.XMLNSC.In.D) = 2024 THEN\n"));
    assertEquals(1, count(esql, "CREATE FUNCTION xpath_yearfromdate"));
  }

  @Test
  public void substringWithAndWithoutLength() throws Exception
  {
    String esql = convert("functions.msgmap", "XMLNSC", false, false);
    // Without a length argument SUBSTRING has only FROM; with one it adds FOR.
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.Tail = SUBSTRING(InputRoot.XMLNSC.In.V FROM 2);\n"));
    assertTrue(esql.contains("SET OutputRoot.XMLNSC.Out.Part = SUBSTRING(InputRoot.XMLNSC.In.V FROM 2 FOR 3);\n"));
  }

  @Test
  public void domainsAndReferences() throws Exception
  {
    // With MRM, the root element names Invoice and Order drop out of the body paths, while the
    // MQMD header path is unchanged.
    String esql = convert("assignments.msgmap", "MRM", false, false);
    assertTrue(esql.contains("SET OutputRoot.MRM.Ref = InputRoot.MRM.Id;"));
    assertTrue(esql.contains("SET OutputRoot.MQMD.Format = 'MQSTR';"));

    // InBodyRef is declared first in the function body. OutBodyRef is declared after the header
    // assignment, following a CREATE LASTCHILD that makes the XMLNSC body, and body paths then
    // start from the references.
    esql = convert("assignments.msgmap", "XMLNSC", true, true);
    assertTrue(esql.contains("BEGIN\n\n            DECLARE InBodyRef REFERENCE TO InputRoot.XMLNSC;\n"));
    assertTrue(esql.contains("            SET OutputRoot.MQMD.Format = 'MQSTR';\n"
      + "            CREATE LASTCHILD OF OutputRoot DOMAIN('XMLNSC');\n"
      + "            DECLARE OutBodyRef REFERENCE TO OutputRoot.XMLNSC;\n"
      + "            SET OutBodyRef.Invoice.Ref = InBodyRef.Order.Id;\n"));
    assertEquals(1, count(esql, "DECLARE OutBodyRef"));

    // With only OutBRef set, in a map that starts with a condition, the reference is declared once
    // before the IF rather than inside a branch.
    esql = convert("conditions.msgmap", "XMLNSC", false, true);
    assertTrue(esql.contains("            DECLARE OutBodyRef REFERENCE TO OutputRoot.XMLNSC;\n"
      + "            IF InputRoot.XMLNSC.Order.Type = 'A'"));
    assertTrue(esql.contains("                SET OutBodyRef.Result.Size = 'BIG';\n"));
    assertEquals(1, count(esql, "DECLARE OutBodyRef"));
  }

  @Test
  public void outBodyRefAfterABlockWithoutBodyAssignments() throws Exception
  {
    String body = statement("Line", statement("Code",
      "<value xsi:type=\"maplang:MappableReferenceExpression\" text=\"$source/Order/Item/Code\"/>"));
    // The IF holds only a header assignment, so the body is created and the reference declared
    // after END IF, just before the first body assignment.
    String esql = convertText(map("<blockContents xsi:type=\"maplang:QualifyStatement\">"
      + "<blockContents xsi:type=\"maplang:ConditionStatement\"><condition text=\"$source/Order/Type = 'A'\"/>"
      + HEADER_ONLY + "</blockContents></blockContents>" + body), true);
    assertTrue(esql.contains("            END IF;\n"
      + "            CREATE LASTCHILD OF OutputRoot DOMAIN('XMLNSC');\n"
      + "            DECLARE OutBodyRef REFERENCE TO OutputRoot.XMLNSC;\n"
      + "            SET OutBodyRef.Line.Code = InputRoot.XMLNSC.Order.Item.Code;\n"));
    // A nested loop without body assignments, then one in the outer loop.
    esql = convertText(map("<blockContents xsi:type=\"maplang:ForEachStatement\"><source text=\"$source/Order/Item\"/>"
      + "<blockContents xsi:type=\"maplang:ForEachStatement\"><source text=\"$source/Order/Item/Tag\"/>"
      + HEADER_ONLY + "</blockContents>" + body + "</blockContents>"), true);
    // The reference is declared once, ahead of the outer loop's counter, even though the inner
    // loop has no body assignment.
    assertTrue(esql.contains("            DECLARE OutBodyRef REFERENCE TO OutputRoot.XMLNSC;\n\n"
      + "            DECLARE A1 INTEGER 1;\n"));
    assertEquals(1, count(esql, "DECLARE OutBodyRef"));
  }

  @Test
  public void unreadableMapStillClosesTheModule() throws Exception
  {
    // System.out is swapped for a buffer to capture what main prints on failure, and restored in
    // finally so a failing call cannot leave later tests printing into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    String esql;
    try
    {
      // The path does not exist, yet main still returns a module with its header and END MODULE.
      esql = WelbeVex.main("no/such/file.msgmap", "XMLNSC", "XMLNSC", "order", false, false);
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(log.toString().startsWith("Hit Exception!"));
    assertTrue(esql.contains("CREATE COMPUTE MODULE order_Compute\n"));
    assertTrue(esql.endsWith("END MODULE;"));
  }

  @Test
  public void nothingLeaksIntoTheNextConversion() throws Exception
  {
    // main is called repeatedly in one JVM, so a conversion that adds helper functions and
    // OutBodyRef, and one that fails mid-loop, must not change a later conversion of the same map.
    String clean = convert("assignments.msgmap", "XMLNSC", false, false);
    assertTrue(convert("functions.msgmap", "XMLNSC", false, true).contains("xpath_exists"));
    assertEquals(clean, convert("assignments.msgmap", "XMLNSC", false, false));
    // A map that fails inside a loop.
    assertTrue(convertText(read("foreach.msgmap").replace("msgmap:occurrence($source/Order/Item)", "fn:broken"))
      .endsWith("END MODULE;"));
    assertEquals(clean, convert("assignments.msgmap", "XMLNSC", false, false));
  }
}
