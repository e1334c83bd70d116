/*
 * Translates a mapping document, read as XML through DOM, into the text of an ESQL compute module
 * whose Main function builds an output message from an input message. main parses the file, writes
 * the module header and namespace declarations, then walk descends the tree. Elements with a
 * mappableName push one output path step onto elementStack; value elements become SET statements,
 * with the left side from getElementPath and the right side from toESQL; qualify statements become
 * IF/ELSEIF/ELSE blocks; for-each statements become counted WHILE loops with generated index
 * variables. Function calls become ESQL expressions and, where needed, helper function definitions
 * that main appends after Main. All state is static and shared by every method, and main resets
 * most of it before returning, so calls that overlapped would write into the same buffers.
 */
package welbevex.popup.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds no instance state: every member is static, and the only public method, main(String,
 * String, String, String, boolean, boolean), returns the generated module as a String rather than
 * acting as a program entry point.
 */
public class WelbeVex
{
  private static final boolean silent = false;

  /**
   * Created by doSetup on the first call of main and reused for every later parse.
   */
  private static DocumentBuilder builder = null;

  /**
   * Receives each error, fatal error or warning the parser reports, each one replacing the one
   * before.
   */
  private static SAXParseException parseException = null;

  /**
   * Guards doSetup so the parser and the element stack are built once per class load; main never
   * sets it back to false.
   */
  private static boolean setupDone = false;

  /**
   * Output path steps for the element being visited, outermost first. The bottom entry is always
   * "OutputRoot", pushed by doSetup and again by main after each conversion. walk pushes one entry
   * per named element and pops it after the children, so the stack mirrors the named ancestors; a
   * step may carry a loop index such as "Item[A1]".
   */
  private static Stack elementStack = null;

  private static int errorCount = 0;
  /**
   * Accumulates the module text. It is emptied at the start of main rather than at the end,
   * because its content is what main returns; OutRootInsertPoint holds an offset into it.
   */
  private static StringBuffer esqlBuf = new StringBuffer();
  /**
   * Input and output domain names passed to main, such as "XMLNSC" or "MRM". ind steers
   * xPathToESQL and substituteRefs; outd steers attribute prefixes, getElementPath and the
   * OutBodyRef declaration.
   */
  private static String ind = "";
  private static String outd = "";
  /**
   * Indentation depth read by getTab. The bodies of Main, IF, ELSEIF, ELSE and WHILE each raise it
   * by one, and each raise is lowered again before the block's closing line.
   */
  private static int tabCount = 0;
  /**
   * Base indentation of eight spaces, present even at depth zero.
   */
  private static String singleTab = "        ";
  /**
   * Generated ESQL names are this letter followed by variableNumber, e.g. "A1" and "A2". The
   * letter alone also names the parameter of every helper function and the row alias in the
   * aggregate SELECTs built by XFunc.
   */
  private static String variableTracker = "A";
  /**
   * Next free number. Each forLoop takes two (index and count), so nested and later loops never
   * reuse a name within one conversion; main sets it back to 1.
   */
  private static int variableNumber = 1;
  /**
   * Maps the last step name of each open loop's source path, e.g. "Item", to that loop's index
   * variable, so xPathToESQL writes "Item[A1]" while the loop is open; forLoop removes the entry
   * when the loop closes.
   */
  private static HashMap loopHashMap = new HashMap();
  /**
   * Maps a loop's converted source path, e.g. "InputRoot.XMLNSC.Order.Item", to its index variable
   * for the occurrence lookup in MapFunc. Entries stay after the loop ends until main clears them.
   */
  private static HashMap occursHashMap = new HashMap();
  /**
   * Maps each loop reference name, e.g. "A1_REF", to the indexed path it stands for, e.g.
   * "InputRoot.XMLNSC.Order.Item[A1]"; substituteRefs replaces that path with the name.
   */
  private static HashMap refHashMap = new HashMap();
  /**
   * Reference names of the loops currently open, outermost first. substituteRefs uses only these,
   * so a reference is no longer substituted once its loop has closed.
   */
  private static ArrayList inScopeRefs = new ArrayList();
  /**
   * Counts the body paths that getElementPath builds through its fallback branch. processNode and
   * processNodeFor read it right after calling getElementPath, so a value of exactly 1 marks the
   * first body assignment, where the OutBodyRef declaration is due.
   */
  private static int InsertOutRootNow = 0;
  /**
   * Set once the OutBodyRef declaration has been written or staged, so it is produced at most once
   * per conversion.
   */
  private static boolean OutRootDecAlreadyExists = false;
  /**
   * Set once the staged text has been inserted at OutRootInsertPoint, so that insertion happens at
   * most once per conversion.
   */
  private static boolean OutRootDecAlreadyExistsIf = false;
  /**
   * Buffer offset where the outermost open IF or WHILE block begins, or 0 when no block is open. 0
   * can serve as the marker because the module header always precedes any block.
   */
  private static int OutRootInsertPoint = 0;
  /**
   * Declaration text staged while inside a block. It is indented with OutRootIfTab, the
   * indentation captured when the outermost block started, so it lines up when inserted before
   * that block.
   */
  private static String OutRootIfInsert = "";
  private static String OutRootIfTab = "";
  /**
   * Copied from main's arguments. InBodyRef adds a DECLARE for InBodyRef and lets substituteRefs
   * shorten input paths; OutBodyRef makes getElementPath write OutBodyRef in place of the output
   * body root.
   */
  private static boolean InBodyRef = false;
  private static boolean OutBodyRef = false;
  /**
   * Each flag and string pair from here on belongs to one helper function in XFunc. The flag
   * records that its CREATE FUNCTION text has been built, the string holds that text, and main
   * appends every built string after Main and then resets both.
   */
  private static boolean esqlempty = false;
  private static String esql_empty = "";
  private static boolean esqlexists = false;
  private static String esql_exists = "";
  private static boolean esqlnot = false;
  private static String esql_not = "";
  private static boolean esqlyearfromdateTime = false;
  private static String esql_yearfromdateTime = "";
  private static boolean esqlmonthfromdateTime = false;
  private static String esql_monthfromdateTime = "";
  private static boolean esqldayfromdateTime = false;
  private static String esql_dayfromdateTime = "";
  private static boolean esqlhoursfromdateTime = false;
  private static String esql_hoursfromdateTime = "";
  private static boolean esqlminutesfromdateTime = false;
  private static String esql_minutesfromdateTime = "";
  private static boolean esqlsecondsfromdateTime = false;
  private static String esql_secondsfromdateTime = "";
  private static boolean esqlyearfromdate = false;
  private static String esql_yearfromdate = "";
  private static boolean esqlmonthfromdate = false;
  private static String esql_monthfromdate = "";
  private static boolean esqldayfromdate = false;
  private static String esql_dayfromdate = "";
  private static boolean esqlhoursfromtime = false;
  private static String esql_hoursfromtime = "";
  private static boolean esqlminutesfromtime = false;
  private static String esql_minutesfromtime = "";
  private static boolean esqlsecondsfromtime = false;
  private static String esql_secondsfromtime = "";
  private static boolean esqlyearsfromduration = false;
  private static String esql_yearsfromduration = "";
  private static boolean esqlmonthsfromduration = false;
  private static String esql_monthsfromduration = "";
  private static boolean esqldaysfromduration = false;
  private static String esql_daysfromduration = "";
  private static boolean esqlhoursfromduration = false;
  private static String esql_hoursfromduration = "";
  private static boolean esqlminutesfromduration = false;
  private static String esql_minutesfromduration = "";
  private static boolean esqlsecondsfromduration = false;
  private static String esql_secondsfromduration = "";

  /**
   * Replaces each match of expr in subj with the ESQL that functionToESQL builds from the matched
   * text. appendReplacement copies the text before each match and appendTail copies the rest after
   * the last match.
   */
  private static String doMatch(String expr, String subj)
  {
    Pattern p = Pattern.compile(expr);
    Matcher m = p.matcher(subj);
    StringBuffer replaced = new StringBuffer();
    while (m.find())
    {
      m.appendReplacement(replaced, functionToESQL(m.group()));
    }
    m.appendTail(replaced);
    return replaced.toString();
  }

  private static void doSetup() throws ParserConfigurationException
  {
    // Create a DOM document builder that is namespace aware
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Do not resolve external entities
    factory.setFeature(
      "http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature(
      "http://xml.org/sax/features/external-parameter-entities", false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new ErrorHandler()
    {
      // Save the SAX exception, don't throw. This allows us
      // to continue walking the DOM.
      public void error(SAXParseException spe) throws SAXException
      {
        parseException = spe;
      }

      public void fatalError(SAXParseException spe) throws SAXException
      {
        parseException = spe;
      }

      public void warning(SAXParseException spe) throws SAXException
      {
        parseException = spe;
      }
    });

    // Starting the stack with the output root means getElementPath always finds "OutputRoot" at
    // index 0.
    elementStack = new Stack();
    elementStack.push("OutputRoot");
    setupDone = true;
  }

  /**
   * Prints without a line break, so callers supply their own separators.
   */
  private static void log(String message)
  {
    System.out.print(message);
  }

  /**
   * Visits node before its children, in document order. processNode's result decides what follows:
   * 1 means no name was pushed, 2 means one name was pushed and must be popped once the children
   * are done, and 3 ends the visit at once.
   */
  private static void walk(Node node)
  {
    boolean willPop = false;

    int result = processNode(node);
    if (result == 1)
    {
      willPop = false;
    }
    else if (result == 2)
    {
      willPop = true;
    }
    else if (result == 3)
    {
      // Result 3 means processIfNode or forLoop already emitted the whole statement, so nothing
      // below the handled node is walked again here.
      return;
    }

    // Children are walked while the pushed name is still on the stack, so each value below it
    // picks up this step in its path.
    if (node.hasChildNodes())
    {
      NodeList kids = node.getChildNodes();
      int numKids = kids.getLength();
      for (int i = 0; i < numKids; i++)
      {
        Node kid = kids.item(i);
        walk(kid);
      }
    }

    // Popping after the children restores the stack for the next sibling; a push without its pop
    // would leak this step into every later path.
    if (willPop)
    {
      elementStack.pop();
    }
  }

  /**
   * Same walk as walk() but for loop bodies: index is the loop's index variable and
   * sourceindexinsert the converted loop source path. insertindex is passed on to the children
   * only while no name has been pushed, so the first named element takes the index.
   */
  private static void walkFor(Node node, String index, boolean insertindex,
    String sourceindexinsert)
  {
    boolean willPop = false;

    int result = processNodeFor(node, index, insertindex, sourceindexinsert);
    if (result == 1)
    {
      willPop = false;
    }
    else if (result == 2)
    {
      willPop = true;
    }
    else if (result == 3)
    {
      return;
    }

    if (node.hasChildNodes())
    {
      NodeList kids = node.getChildNodes();
      int numKids = kids.getLength();
      for (int i = 0; i < numKids; i++)
      {
        Node kid = kids.item(i);
        // Example: an unnamed element under blockContents returns 1 and passes true on. The first
        // element with mappableName "Line" is pushed as "Line[A1]" and returns 2, so its children
        // receive false and their names stay unindexed.
        walkFor(kid, index, insertindex && result == 1, sourceindexinsert);
      }
    }

    if (willPop)
    {
      elementStack.pop();
    }
  }

  /**
   * Prints a non-text node's name followed by name=value for each attribute; text nodes print
   * nothing, and a node without an attribute map prints only its name.
   */
  private static void show(Node node)
  {
    // Print tag name
    String nn = node.getNodeName();
    if (nn.equals("#text"))
    {
      // nothing
    }
    else
    {
      log(node.getNodeName() + ": ");
      // Print attributes
      NamedNodeMap attrs = node.getAttributes();
      if (attrs != null)
      {
        int attrsLength = attrs.getLength();
        for (int i = 0; i < attrsLength; i++)
        {
          Node attr = attrs.item(i);
          log(attr.getNodeName() + "=" + attr.getNodeValue() + " ");
        }
        return;
      }
    }
  }

  /**
   * Handles one node for walk and returns its code. A value element produces one SET line at the
   * current path. A qualify or for-each statement is handed to its own emitter. Any other element
   * with a mappableName pushes that name, with an attribute prefix for the output domain where one
   * applies.
   */
  private static int processNode(Node node)
  {
    if (node.getNodeName().equals("value"))
    {
      // This is a node with an esql to add that corresponds to one of the
      // elements on the stack
      String ex = toESQL(node);
      // Strip redundant quotes
      ex = ex.replaceAll("''(.*)''", "'$1'");
      // Substitute for refs where necessary
      ex = substituteRefs(ex);
      // Built before the check below because getElementPath raises InsertOutRootNow when it writes
      // a body path.
      String Path = getElementPath();

      // Out reference
      if (InsertOutRootNow == 1 && !OutRootDecAlreadyExists)
      {
        // Runs only when the path just built was the first body path. Outside any block, the
        // declaration goes straight into the buffer ahead of this SET. Inside a block, it is
        // staged in OutRootIfInsert, and processIfNode or forLoop inserts it where the outermost
        // block began, so it comes before any use inside the block.
        if (OutBodyRef)
        {
          if (OutRootInsertPoint == 0)
          {
            esqlBuf.append(getTab() + "CREATE LASTCHILD OF OutputRoot DOMAIN('"
              + outd + "');\n");
            esqlBuf
              .append(getTab()
                + "DECLARE OutBodyRef REFERENCE TO OutputRoot." + outd + ";\n");
          }
          else
          {
            OutRootIfInsert = OutRootIfTab
              + "CREATE LASTCHILD OF OutputRoot DOMAIN('" + outd + "');\n"
              + OutRootIfTab + "DECLARE OutBodyRef REFERENCE TO OutputRoot."
              + outd + ";\n";
          }
        }
        // Moving the counter past 1 and setting the flag keeps this branch from running again,
        // even when OutBodyRef is false and nothing was written.
        InsertOutRootNow++;
        OutRootDecAlreadyExists = true;
      }

      // Example: with stack OutputRoot, Order, Total, outd "XMLNSC" and a literal 5, this writes
      // SET OutputRoot.XMLNSC.Order.Total = '5'; at the current indentation.
      esqlBuf.append(getTab() + "SET " + Path + " = " + ex + ";\n");
    }
    else
    {
      String attr = getAttrValue(node, "xsi:type");
      // Types are matched by substring, so any xsi:type containing these words qualifies.
      // Returning 3 stops walk from visiting the children, which the emitter walks itself.
      if (attr != null && attr.indexOf("QualifyStatement") != -1)
      {
        processIfNode(node);
        return 3;
      }
      if (attr != null && attr.indexOf("ForEachStatement") != -1)
      {
        forLoop(node);

        return 3;
      }

      // Node has a mappableName associated with it - push the
      // appropriate value onto the stack.
      String mn = getAttrValue(node, "mappableName");
      String mntype = getAttrValue(node, "xsi:type");

      // Attribute statements get the domain's attribute prefix: XML and XMLNS use (XML.Attribute),
      // XMLNSC and SOAP use (XMLNSC.Attribute), and any other output domain keeps the bare name.
      if (mntype != null && mntype.equals("msg:AttributeMsgStatement"))
      {
        if (outd.equals("XML") || outd.equals("XMLNS"))
        {
          mn = "(XML.Attribute)" + mn;
        }
        if (outd.equals("XMLNSC"))
        {
          mn = "(XMLNSC.Attribute)" + mn;
        }
        if (outd.equals("SOAP"))
        {
          mn = "(XMLNSC.Attribute)" + mn;
        }
      }

      if (mn != null)
      {
        elementStack.push(mn);
        return 2;
      }
    }
    // Reached by text nodes and by elements without a mappableName, which leave the stack as it
    // was.
    return 1;
  }

  /**
   * Loop-body version of processNode. The differences are the index inserted into the value
   * expression and into the first pushed name, as described for walkFor; the OutBodyRef handling
   * and the result codes match processNode.
   */
  private static int processNodeFor(Node node, String index,
    boolean insertindex, String sourceindexinsert)
  {
    if (node.getNodeName().equals("value"))
    {
      // This is a node with an esql to add that corresponds to one of the
      // elements on the stack
      String expr = toESQL(node).replaceFirst(
        sourceindexinsert,
        sourceindexinsert + "[" + index + "]");
      expr = expr.replaceAll("''(.*)''", "'$1'");
      expr = substituteRefs(expr);
      String Path = getElementPath();

      // Out reference
      if (InsertOutRootNow == 1 && !OutRootDecAlreadyExists)
      {
        if (OutBodyRef)
        {
          if (OutRootInsertPoint == 0)
          {
            esqlBuf.append(getTab() + "CREATE LASTCHILD OF OutputRoot DOMAIN('"
              + outd + "');\n");
            esqlBuf
              .append(getTab()
                + "DECLARE OutBodyRef REFERENCE TO OutputRoot." + outd + ";\n");
          }
          else
          {
            OutRootIfInsert = OutRootIfTab
              + "CREATE LASTCHILD OF OutputRoot DOMAIN('" + outd + "');\n"
              + OutRootIfTab + "DECLARE OutBodyRef REFERENCE TO OutputRoot."
              + outd + ";\n";
          }
        }
        InsertOutRootNow++;
        OutRootDecAlreadyExists = true;
      }

      esqlBuf.append(getTab() + "SET " + Path + " = " + expr + ";\n");
    }
    else
    {
      String attr = getAttrValue(node, "xsi:type");
      if (attr != null && attr.indexOf("QualifyStatement") != -1)
      {
        processIfNode(node);
        return 3;
      }
      if (attr != null && attr.indexOf("ForEachStatement") != -1)
      {
        forLoop(node);

        return 3;
      }

      // Node has a mappableName associated with it - push the
      // appropriate value onto the stack.
      String mn = getAttrValue(node, "mappableName");
      String mntype = getAttrValue(node, "xsi:type");

      if (mntype != null && mntype.equals("msg:AttributeMsgStatement"))
      {
        if (outd.equals("XML") || outd.equals("XMLNS"))
        {
          mn = "(XML.Attribute)" + mn;
        }
        if (outd.equals("XMLNSC"))
        {
          mn = "(XMLNSC.Attribute)" + mn;
        }
        if (outd.equals("SOAP"))
        {
          mn = "(XMLNSC.Attribute)" + mn;
        }
      }

      // Only the first named element below the loop's blockContents gets the index, e.g. "Item"
      // becomes "Item[A1]"; deeper names arrive with insertindex false.
      if (insertindex && mn != null)
      {
        mn = mn + "[" + index + "]";
      }
      if (mn != null)
      {
        elementStack.push(mn);
        return 2;
      }
    }
    return 1;
  }

  /**
   * Emits one IF statement for a qualify node. The ConditionStatement children, in document order,
   * add IF for the first and ELSEIF for each later one, each followed by its converted block.
   * DefaultStatement children are scanned in a second pass, so ELSE comes after every ELSEIF
   * whatever the document order. Blocks are walked with walk, so nested ifs and loops inside them
   * recurse through processNode.
   */
  private static void processIfNode(Node node)
  {
    NodeList kids = node.getChildNodes();
    int numKids = kids.getLength();
    int countConditions = 0;
    // Saved so that a nested block can hand the insert point back to the enclosing block when it
    // ends.
    int outerInsertPoint = OutRootInsertPoint;

    for (int i = 0; i < numKids; i++)
    {
      Node kid = kids.item(i);
      String type = getAttrValue(kid, "xsi:type");
      if (type != null && type.indexOf("ConditionStatement") != -1)
      {
        Node conditionNode =
          searchForChild(kid, "condition", null, null, false);
        String condition = conditionToESQL(getAttrValue(conditionNode, "text"));
        Node nextlevelNode =
          searchForChild(kid, "blockContents", null, null, false);
        if (countConditions == 0)
        {
          // Only the outermost open block records the insert point and its indentation; a nested
          // IF finds it non-zero and leaves it, so staged declarations go before the outer block.
          if (OutRootInsertPoint == 0)
          {
            OutRootInsertPoint = esqlBuf.length();
            OutRootIfTab = getTab();
          }
          // The body is indented one level; each ELSEIF or ELSE steps back out for its own line
          // and in again for its body.
          esqlBuf.append(getTab() + "IF " + condition + " THEN\n");
          countConditions++;
          addTabCount();
        }
        else
        {
          minusTabCount();
          esqlBuf.append(getTab() + "ELSEIF " + condition + " THEN\n");
          addTabCount();
        }

        // Walks the blockContents element and every sibling after it, so all content following the
        // first blockContents inside the condition becomes part of this branch.
        while (nextlevelNode != null)
        {
          walk(nextlevelNode);
          nextlevelNode = nextlevelNode.getNextSibling();
        }

      }
    }
    for (int j = 0; j < numKids; j++)
    {
      Node kid = kids.item(j);
      String type = getAttrValue(kid, "xsi:type");
      if (type != null && type.indexOf("DefaultStatement") != -1)
      {
        minusTabCount();
        esqlBuf.append(getTab() + "ELSE\n");
        addTabCount();
        Node nextlevelNode =
          searchForChild(kid, "blockContents", null, null, false);
        while (nextlevelNode != null)
        {
          walk(nextlevelNode);
          nextlevelNode = nextlevelNode.getNextSibling();
        }
      }
    }
    // Undoes the last branch's indentation, leaving tabCount where it was before the IF.
    minusTabCount();
    esqlBuf.append(getTab() + "END IF;\n");
    // Inserts the staged OutBodyRef declaration at the recorded start offset once a body path has
    // been built. When the declaration was already written directly, OutRootIfInsert is empty, so
    // the insert adds nothing but still sets the flag.
    if (InsertOutRootNow > 0 && !OutRootDecAlreadyExistsIf)
    {
      esqlBuf.insert(OutRootInsertPoint, OutRootIfInsert);
      OutRootDecAlreadyExistsIf = true;
    }
    if (!OutRootDecAlreadyExists || !OutRootDecAlreadyExistsIf)
    {
      // Restoring the saved value lets the next top-level block record its own offset and
      // indentation.
      OutRootInsertPoint = outerInsertPoint;
    }

  }

  /**
   * Returns the first non-text child of node that matches, or null. A null name accepts any name.
   * A null attrName accepts any attributes, and every call in this class passes null for it, so
   * only the element name is tested. With deepSearch, each child's descendants are searched before
   * the next child, giving a depth-first pre-order result.
   */
  private static Node searchForChild(Node node, String name, String attrName,
    String attrValue, boolean deepSearch)
  {
    NodeList kids = node.getChildNodes();
    if (kids == null)
    {
      return null;
    }
    int numKids = kids.getLength();

    for (int i = 0; i < numKids; i++)
    {
      Node kid = kids.item(i);
      String nn = kid.getNodeName();
      // Text nodes, including whitespace between elements, are skipped so a search never stops on
      // them.
      if (nn.equals("#text"))
      {
        // nothing
      }
      else
      {
        boolean nameMatch = name == null ? true : nn.equals(name);
        String av = getAttrValue(kid, attrName);
        boolean attrMatch =
          attrName == null ? true : (attrValue == null && av != null ? true
            : attrValue.equals(av));

        if (nameMatch && attrMatch)
        {
          return kid;
        }
        if (deepSearch)
        {
          Node ret = searchForChild(kid, name, attrName, attrValue, deepSearch);
          if (ret != null)
          {
            return ret;
          }
        }
      }
    }
    return null;
  }

  /**
   * Converts a value element to an ESQL expression by its xsi:type. A literal becomes a
   * single-quoted string with double quotes removed, e.g. "abc" in double quotes gives 'abc'. A
   * mappable reference is converted as a path, and a function call goes through functionToESQL.
   * Any other type yields "???" in the output.
   */
  private static String toESQL(Node node)
  {
    String text = getAttrValue(node, "text");
    String type = getAttrValue(node, "xsi:type");

    if (type.indexOf("LiteralExpression") != -1)
    {
      return "'" + text.replaceAll("\"", "") + "'";
    }

    if (type.indexOf("MappableReferenceExpression") != -1)
    {
      // We may have to come back here with the source and return the
      // elementname
      return xPathToESQL(text);
    }

    if (type.indexOf("FunctionCallExpression") != -1)
    {
      return functionToESQL(text);
    }

    return "???";
  }

  /**
   * Emits a counted WHILE over the repeating element named by the node's source text. For
   * "$source/Order/Item" with input domain XMLNSC and variableNumber 1, it writes DECLARE A1
   * INTEGER 1, DECLARE A2 INTEGER CARDINALITY(InputRoot.XMLNSC.Order.Item[]) and DECLARE A1_REF
   * REFERENCE TO InputRoot.XMLNSC.Order.Item[1]. Then comes WHILE A1 <= A2 DO, a MOVE of A1_REF to
   * Item[A1], the converted body and SET A1 = A1 + 1, followed by END WHILE.
   */
  private static void forLoop(Node node)
  {
    Node sourceNode = searchForChild(node, "source", null, null, false);
    String sourcetext = getAttrValue(sourceNode, "text");
    NodeList kids = node.getChildNodes();
    int numKids = kids.getLength();

    // Index and count take consecutive numbers, so a loop nested inside this one receives A3 and
    // A4.
    String indexVar = variableTracker + variableNumber;
    variableNumber++;

    String countVar = variableTracker + variableNumber;
    variableNumber++;

    // Only the outermost block records the insert point and its indent. A nested block keeps the
    // earlier position so a deferred OutBodyRef declaration goes before the outer block.
    int outerInsertPoint = OutRootInsertPoint;
    if (OutRootInsertPoint == 0)
    {
      OutRootInsertPoint = esqlBuf.length();
      OutRootIfTab = getTab();
    }
    esqlBuf.append("\n" + getTab() + "DECLARE " + indexVar + " INTEGER 1;\n");
    // Converted before the last step is registered in loopHashMap, so the loop's own element
    // appears here without an index, while steps of enclosing loops already carry theirs.
    String correlname = xPathToESQL(sourcetext);
    esqlBuf.append(getTab() + "DECLARE " + countVar + " INTEGER CARDINALITY("
      + correlname + "[]);\n");

    // There may be a case here where the correlname might be used more
    // than once within the the loop however this should be pretty rare.
    occursHashMap.put(correlname, indexVar);

    // Registering the indexed path lets substituteRefs rewrite body expressions, e.g.
    // InputRoot.XMLNSC.Order.Item[A1].Price becomes A1_REF.Price.
    refHashMap.put(indexVar + "_REF", correlname + "[" + indexVar + "]");

    inScopeRefs.add(indexVar + "_REF");

    esqlBuf.append(getTab() + "DECLARE " + indexVar + "_REF REFERENCE TO "
      + correlname + "[1];\n");

    StringTokenizer split = new StringTokenizer(sourcetext, "/");
    String lastToken = "";

    // Leaves lastToken holding the final step; for "$source/Order/Item" that is "Item".
    while (split.hasMoreTokens())
    {
      lastToken = split.nextToken();
    }

    // Keyed by the last path step only, so any later path containing that step name gets "[A1]"
    // from xPathToESQL until the loop ends.
    loopHashMap.put(lastToken, indexVar);

    esqlBuf.append(getTab() + "WHILE " + indexVar + " <= " + countVar
      + " DO\n");

    // The MOVE, the body and the increment all sit one level deeper than the WHILE.
    addTabCount();

    esqlBuf.append(getTab() + "MOVE " + indexVar + "_REF TO " + correlname
      + "[" + indexVar + "];\n");

    // Walk the children of this node to create esql statements
    // out of each of them
    for (int i = 0; i < numKids; i++)
    {
      Node kid = kids.item(i);
      if (kid.getNodeName().equals("blockContents"))
      {
        // Called after the loopHashMap entry exists, so this conversion ends in the index, e.g.
        // InputRoot.XMLNSC.Order.Item[A1]. walkFor starts with insertindex true, so the first
        // named output element is indexed as well.
        walkFor(kid, indexVar, true, xPathToESQL(sourcetext));
      }
    }

    // Written after the body, at body depth, so the index advances once per pass.
    esqlBuf.append(getTab() + "SET " + indexVar + " = " + indexVar + " + 1;\n");

    minusTabCount();
    esqlBuf.append(getTab() + "END WHILE;\n\n");

    // The same deferred insertion as in processIfNode: the staged declaration goes in at the
    // outermost block's start once a body path exists.
    if (InsertOutRootNow > 0 && !OutRootDecAlreadyExistsIf)
    {
      esqlBuf.insert(OutRootInsertPoint, OutRootIfInsert);
      OutRootDecAlreadyExistsIf = true;
    }

    // The insert point is kept only when both declarations have been made; otherwise it goes back
    // to the enclosing block's, 0 outside any block, so the next outermost block records its own.
    if (!OutRootDecAlreadyExists || !OutRootDecAlreadyExistsIf)
    {
      OutRootInsertPoint = outerInsertPoint;
    }

    // Closing the loop takes its reference and step mapping out of scope, so paths after END WHILE
    // are neither indexed nor rewritten to A1_REF. refHashMap and occursHashMap keep their entries
    // until main clears them.
    inScopeRefs.remove(indexVar + "_REF");
    loopHashMap.remove(lastToken);
  }

  /**
   * Turns a condition into ESQL in three passes. Function calls whose argument is a $source path
   * are rewritten through doMatch for each prefix. Lowercase " or " and " and " become OR and AND.
   * Each space-separated token containing $source or "/" is then converted as a path. Example with
   * input domain XMLNSC: "$source/Order/Qty > 5 and fn:exists($source/Order/Id)" gives
   * "InputRoot.XMLNSC.Order.Qty > 5 AND xpath_exists(InputRoot.XMLNSC.Order.Id)".
   */
  private static String conditionToESQL(String condition)
  {
    condition =
      doMatch("msgmap:[a-z]*\\(\\$source(/[a-zA-Z_0-9:/]*)*\\)", condition);
    condition =
      doMatch("fn:[a-z-]*\\(\\$source(/[a-zA-Z_0-9:/]*)*\\)", condition);
    condition =
      doMatch("esql:[a-z]*\\(\\$source(/[a-zA-Z_0-9:/]*)*\\)", condition);
    condition = condition.replaceAll(" or ", " OR ");
    condition = condition.replaceAll(" and ", " AND ");
    StringBuffer buf = new StringBuffer();
    StringTokenizer tok = new StringTokenizer(condition, " ");

    while (tok.hasMoreTokens())
    {
      String t = tok.nextToken();
      // Checked first, so a quoted token that contains "/", such as 'a/b', is not converted as a
      // path.
      if (t.startsWith("'"))
      {
        // it's a hard coded string
      }
      else
      {
        // Is it XPath?
        if (t.indexOf("$source") != -1 || t.indexOf("/") != -1)
        {
          t = xPathToESQL(t);
        }
        else if (t.equals("and") || t.equals("or"))
        {
          t = t.toUpperCase();
        }
      }
      // Tokens are rejoined with single spaces, so runs of spaces in the condition collapse to
      // one.
      buf.append(t);
      if (tok.hasMoreTokens())
      {
        buf.append(" ");
      }
    }
    return buf.toString();
  }

  /**
   * Returns null for a null node, for a node without an attribute map such as a text node, for a
   * missing attribute, or when the lookup raises any exception; callers test for null instead of
   * catching.
   */
  private static String getAttrValue(Node node, String attrName)
  {
    try
    {
      if (node == null)
      {
        return null;
      }
      NamedNodeMap attrs = node.getAttributes();
      if (attrs == null)
      {
        return null;
      }
      Node attr = attrs.getNamedItem(attrName);
      return (attr == null ? null : attr.getNodeValue());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static String xPathToESQL(String xp)
  {
    StringBuffer out = new StringBuffer();
    StringTokenizer tok = new StringTokenizer(xp, "/");
    int counter = 1;
    while (tok.hasMoreTokens())
    {
      String t = tok.nextToken();

      // Attribute steps get the input domain's attribute prefix; for domains not listed, the "@"
      // stays in the name. This happens before the checks below, so a prefixed step is compared in
      // that form.
      if (t.substring(0, 1).equals("@"))
      {
        if (ind.equals("XML") || ind.equals("XMLNS"))
        {
          t = "(XML.Attribute)" + t.substring(1, t.length());
        }
        if (ind.equals("XMLNSC"))
        {
          t = "(XMLNSC.Attribute)" + t.substring(1, t.length());
        }
        if (ind.equals("SOAP"))
        {
          t = "(XMLNSC.Attribute)" + t.substring(1, t.length());
        }
        if (ind.equals("MRM"))
        {
          t = t.substring(1, t.length());
        }
      }

      // Leading whitespace is ignored here because comma-separated function arguments keep the
      // space after the comma, e.g. " $source" in concat($source/a, $source/b).
      if (t.replaceAll("^\\s+", "").equals("$source"))
      {
        out.append("InputRoot");
      }
      else if (counter == 2 && t.equals("Properties"))
      {
        out.append("Properties");
      }
      else if (counter == 2 && t.equals("MQMD"))
      {
        out.append("MQMD");
      }
      else if (counter == 2 && t.equals("MQCFH"))
      {
        out.append("MQCFH");
      }
      else if (counter == 2 && t.equals("MQCIH"))
      {
        out.append("MQCIH");
      }
      else if (counter == 2 && t.equals("MQDLH"))
      {
        out.append("MQDLH");
      }
      else if (counter == 2 && t.equals("MQIIH"))
      {
        out.append("MQIIH");
      }
      else if (counter == 2 && t.equals("MQMDE"))
      {
        out.append("MQMDE");
      }
      else if (counter == 2 && t.equals("MQRFH"))
      {
        out.append("MQRFH");
      }
      else if (counter == 2 && t.equals("MQRFH2"))
      {
        out.append("MQRFH2");
      }
      else if (counter == 2 && t.equals("MQRFH2C"))
      {
        out.append("MQRFH2C");
      }
      else if (counter == 2 && t.equals("MQRMH"))
      {
        out.append("MQRMH");
      }
      else if (counter == 2 && t.equals("MQSAPH"))
      {
        out.append("MQSAPH");
      }
      else if (counter == 2 && t.equals("MQWIH"))
      {
        out.append("MQWIH");
      }
      else if (counter == 2 && t.equals("SMQ_BMH"))
      {
        out.append("SMQ_BMH");
      }
      else if (counter == 2 && t.equals("HTTPInputHeader"))
      {
        out.append("HTTPInputHeader");
      }
      else if (counter == 2 && t.equals("HTTPRequestHeader"))
      {
        out.append("HTTPRequestHeader");
      }
      else if (counter == 2 && t.equals("HTTPReplyHeader"))
      {
        out.append("HTTPReplyHeader");
      }
      else if (counter == 2 && t.equals("HTTPResponseHeader"))
      {
        out.append("HTTPResponseHeader");
      }
      else if (counter == 2 && t.equals("JMSTransport"))
      {
        out.append("JMSTransport");
      }
      else if (counter == 2 && ind.equals("MRM"))
      {
        out.append("MRM");
      }
      else if (counter == 2 && ind.equals("XMLNSC"))
      {
        out.append("XMLNSC." + t);
      }
      else if (counter == 2 && ind.equals("XMLNS"))
      {
        out.append("XMLNS." + t);
      }
      else if (counter == 2 && ind.equals("XML"))
      {
        out.append("XML." + t);
      }
      else if (counter == 2 && t.equals("SOAP_Domain_Msg"))
      {
        out.append("SOAP");
      }
      else if (loopHashMap.containsKey(t))
      {
        out.append(t + "[" + loopHashMap.get(t) + "]");
      }
      else
      {
        // It may be that within a loop there are unqualified references
        // to an array item.
        out.append(t);
      }
      if (tok.hasMoreTokens())
      {
        out.append(".");
      }
      counter++;
    }

    return out.toString();
  }

  /**
   * Splits a call such as "fn:concat($source/a,$source/b)" at the first ':', '(' and ')' into
   * prefix "fn", name "concat" and argument text "$source/a,$source/b". It then dispatches on the
   * prefix: fn calls go to XFunc, msgmap calls go to MapFunc, and esql calls are written back as
   * name(converted arguments).
   */
  private static String functionToESQL(String func)
  {
    int posColon = func.indexOf(':');
    int posOpen = func.indexOf('(');
    int posClose = func.indexOf(')');

    String ret = "";

    String prefix = func.substring(0, posColon);
    String funcName = func.substring(posColon + 1, posOpen);
    String xp = func.substring(posOpen + 1, posClose);
    StringTokenizer tok = new StringTokenizer(xp, ",");
    String path = "";

    // Each comma-separated argument is converted on its own and rejoined with ",", e.g.
    // esql:UPPER($source/Order/Name) with domain XMLNSC becomes
    // UPPER(InputRoot.XMLNSC.Order.Name); only the esql branch uses this result.
    while (tok.hasMoreTokens())
    {
      path = path + xPathToESQL(tok.nextToken());
      if (tok.hasMoreTokens())
      {
        path = path + ",";
      }
    }

    if (prefix.equals("fn"))
    {
      ret = XFunc(funcName, xp);
    }
    else if (prefix.equals("esql"))
    {
      ret = funcName + "(" + path + ")";
    }
    else if (prefix.equals("msgmap"))
    {
      ret = MapFunc(funcName, xp);
    }
    else
    {
      // prefix is probably a reference to a complex function
      ret = xPathToESQL(func);
    }

    return ret;
  }

  /**
   * Only "occurrence" is recognized; any other name returns an empty string. The result is the
   * name of the index variable of the loop that iterates over that path, which in the generated
   * ESQL holds the current 1-based position.
   */
  private static String MapFunc(String funcName, String xp)
  {
    String esql = "";

    if (funcName.equals("occurrence"))
    {
      String correl = xPathToESQL(xp);
      // Drops the trailing index before the lookup, e.g. "InputRoot.XMLNSC.Order.Item[A1]" is
      // looked up as "InputRoot.XMLNSC.Order.Item", the form forLoop stores. A path without an
      // index gives "0".
      String unindexed =
        correl.endsWith("]") ? correl.substring(0, correl.lastIndexOf('[')) : "";
      if (occursHashMap.containsKey(unindexed))
      {
        esql =
          occursHashMap.get(unindexed)
            .toString();
      }
      else
      {
        esql = "0";
      }
    }

    return esql;
  }

  /**
   * Builds the ESQL for an fn-prefixed call. The checks are independent ifs on distinct names, so
   * at most one applies, and an unknown name returns an empty string. Calls without a direct ESQL
   * form use a generated helper named xpath_ plus the function name without hyphens. The first use
   * in a conversion builds the helper's CREATE FUNCTION text, with the parameter named by
   * variableTracker; later uses only reference it.
   */
  private static String XFunc(String funcName, String xp)
  {
    String esql = "";

    if (funcName.equals("concat"))
    {
      // Each argument is converted and joined with the || operator, e.g.
      // concat($source/a,$source/b) gives InputRoot.XMLNSC.a || InputRoot.XMLNSC.b under domain
      // XMLNSC.
      String t;
      StringTokenizer part = new StringTokenizer(xp, ",");
      esql = xPathToESQL(part.nextToken());
      while (part.hasMoreTokens())
      {
        t = xPathToESQL(part.nextToken());
        esql = esql + " || " + t;
      }
    }
    if (funcName.equals("substring"))
    {
      StringTokenizer arg = new StringTokenizer(xp, ",");
      // Two arguments give SUBSTRING(x FROM n); otherwise the first three supply FROM and FOR.
      // Only the first argument is converted; position and length are copied as written, leading
      // spaces included, e.g. substring($source/a, 2, 3) gives SUBSTRING(InputRoot.XMLNSC.a FROM
      // 2 FOR  3) under domain XMLNSC.
      if (arg.countTokens() == 2)
      {
        esql =
          "SUBSTRING(" + xPathToESQL(arg.nextToken()) + " FROM "
            + arg.nextToken() + ")";
      }
      else
      {
        esql =
          "SUBSTRING(" + xPathToESQL(arg.nextToken()) + " FROM "
            + arg.nextToken() + " FOR " + arg.nextToken() + ")";
      }
    }
    if (funcName.equals("empty"))
    {
      esql = "xpath_empty(" + xPathToESQL(xp) + ")";
      if (!esqlempty)
      {
        esql_empty += "CREATE FUNCTION xpath_empty(" + variableTracker
          + " REFERENCE) RETURNS BOOLEAN\n";
        esql_empty += "BEGIN\n";
        esql_empty += "RETURN NOT LASTMOVE(" + variableTracker + ");\n";
        esql_empty += "END;\n\n";
        esqlempty = true;
      }

    }
    if (funcName.equals("exists"))
    {
      esql = "xpath_exists(" + xPathToESQL(xp) + ")";
      if (!esqlexists)
      {
        esql_exists += singleTab + "CREATE FUNCTION xpath_exists("
          + variableTracker + " REFERENCE) RETURNS BOOLEAN\n";
        esql_exists += singleTab + "BEGIN\n";
        esql_exists += singleTab + "RETURN LASTMOVE(" + variableTracker
          + ");\n";
        esql_exists += singleTab + "END;\n\n";
        esqlexists = true;
      }
    }
    if (funcName.equals("not"))
    {
      esql = "xpath_not(" + xPathToESQL(xp) + ")";
      if (!esqlnot)
      {
        esql_not += "CREATE FUNCTION xpath_not(" + variableTracker
          + " BOOLEAN) RETURNS BOOLEAN\n";
        esql_not += "BEGIN\n";
        esql_not += "RETURN NOT " + variableTracker + ";\n";
        esql_not += "END;\n\n";
        esqlnot = true;
      }
    }
    // true and false take no arguments and map straight to ESQL constants.
    if (funcName.equals("true"))
    {
      esql = "TRUE";
    }
    if (funcName.equals("false"))
    {
      esql = "FALSE";
    }

    // avg divides a SUM over the items by a COUNT of the same path, so the path is converted
    // twice, once for each SELECT.
    if (funcName.equals("avg"))
    {
      esql =
        "(SELECT SUM(" + variableTracker + ") FROM " + xPathToESQL(xp)
          + " AS " + variableTracker + ") / (SELECT COUNT(*) FROM "
          + xPathToESQL(xp) + ")";
    }
    if (funcName.equals("count"))
    {
      esql =
        "(SELECT COUNT(*) FROM " + xPathToESQL(xp) + ")";
    }
    // max, min and sum read each item through the alias named by variableTracker, e.g. (SELECT
    // MAX(A) FROM InputRoot.XMLNSC.Order.Item AS A).
    if (funcName.equals("max"))
    {
      esql =
        "(SELECT MAX(" + variableTracker + ") FROM " + xPathToESQL(xp)
          + " AS " + variableTracker + ")";
    }
    if (funcName.equals("min"))
    {
      esql =
        "(SELECT MIN(" + variableTracker + ") FROM " + xPathToESQL(xp)
          + " AS " + variableTracker + ")";
    }
    if (funcName.equals("sum"))
    {
      esql =
        "(SELECT SUM(" + variableTracker + ") FROM " + xPathToESQL(xp)
          + " AS " + variableTracker + ")";
    }
    // The date, time and duration helpers all return NULL for a NULL argument and otherwise
    // EXTRACT the part. The seconds variants for dateTime and time cast it to DECIMAL, while every
    // duration helper casts its part to INTEGER.
    if (funcName.equals("year-from-dateTime"))
    {
      esql = "xpath_yearfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqlyearfromdateTime)
      {
        esql_yearfromdateTime +=
          "CREATE FUNCTION xpath_yearfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS INTEGER\n";
        esql_yearfromdateTime += "BEGIN\n";
        esql_yearfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_yearfromdateTime += "RETURN NULL;\n";
        esql_yearfromdateTime += "ELSE\n";
        esql_yearfromdateTime += "RETURN EXTRACT(YEAR FROM "
          + variableTracker + ");\n";
        esql_yearfromdateTime += "END IF;\n";
        esql_yearfromdateTime += "END;\n\n";
        esqlyearfromdateTime = true;
      }
    }
    if (funcName.equals("month-from-dateTime"))
    {
      esql = "xpath_monthfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqlmonthfromdateTime)
      {
        esql_monthfromdateTime +=
          "CREATE FUNCTION xpath_monthfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS INTEGER\n";
        esql_monthfromdateTime += "BEGIN\n";
        esql_monthfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_monthfromdateTime += "RETURN NULL;\n";
        esql_monthfromdateTime += "ELSE\n";
        esql_monthfromdateTime += "RETURN EXTRACT(MONTH FROM "
          + variableTracker + ");\n";
        esql_monthfromdateTime += "END IF;\n";
        esql_monthfromdateTime += "END;\n\n";
        esqlmonthfromdateTime = true;
      }
    }
    if (funcName.equals("day-from-dateTime"))
    {
      esql = "xpath_dayfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqldayfromdateTime)
      {
        esql_dayfromdateTime +=
          "CREATE FUNCTION xpath_dayfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS INTEGER\n";
        esql_dayfromdateTime += "BEGIN\n";
        esql_dayfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_dayfromdateTime += "RETURN NULL;\n";
        esql_dayfromdateTime += "ELSE\n";
        esql_dayfromdateTime += "RETURN EXTRACT(DAY FROM "
          + variableTracker + ");\n";
        esql_dayfromdateTime += "END IF;\n";
        esql_dayfromdateTime += "END;\n\n";
        esqldayfromdateTime = true;
      }
    }
    if (funcName.equals("hours-from-dateTime"))
    {
      esql = "xpath_hoursfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqlhoursfromdateTime)
      {
        esql_hoursfromdateTime +=
          "CREATE FUNCTION xpath_hoursfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS INTEGER\n";
        esql_hoursfromdateTime += "BEGIN\n";
        esql_hoursfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_hoursfromdateTime += "RETURN NULL;\n";
        esql_hoursfromdateTime += "ELSE\n";
        esql_hoursfromdateTime += "RETURN EXTRACT(HOUR FROM "
          + variableTracker + ");\n";
        esql_hoursfromdateTime += "END IF;\n";
        esql_hoursfromdateTime += "END;\n\n";
        esqlhoursfromdateTime = true;
      }
    }
    if (funcName.equals("minutes-from-dateTime"))
    {
      esql = "xpath_minutesfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqlminutesfromdateTime)
      {
        esql_minutesfromdateTime +=
          "CREATE FUNCTION xpath_minutesfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS INTEGER\n";
        esql_minutesfromdateTime += "BEGIN\n";
        esql_minutesfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_minutesfromdateTime += "RETURN NULL;\n";
        esql_minutesfromdateTime += "ELSE\n";
        esql_minutesfromdateTime += "RETURN EXTRACT(MINUTE FROM "
          + variableTracker + ");\n";
        esql_minutesfromdateTime += "END IF;\n";
        esql_minutesfromdateTime += "END;\n\n";
        esqlminutesfromdateTime = true;
      }
    }
    if (funcName.equals("seconds-from-dateTime"))
    {
      esql = "xpath_secondsfromdateTime(" + xPathToESQL(xp) + ")";
      if (!esqlsecondsfromdateTime)
      {
        esql_secondsfromdateTime +=
          "CREATE FUNCTION xpath_secondsfromdateTime(" + variableTracker
            + " TIMESTAMP) RETURNS DECIMAL\n";
        esql_secondsfromdateTime += "BEGIN\n";
        esql_secondsfromdateTime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_secondsfromdateTime += "RETURN NULL;\n";
        esql_secondsfromdateTime += "ELSE\n";
        esql_secondsfromdateTime += "RETURN CAST(EXTRACT(SECOND FROM "
          + variableTracker + ") AS DECIMAL);\n";
        esql_secondsfromdateTime += "END IF;\n";
        esql_secondsfromdateTime += "END;\n\n";
        esqlsecondsfromdateTime = true;
      }
    }
    if (funcName.equals("year-from-date"))
    {
      esql = "xpath_yearfromdate(" + xPathToESQL(xp) + ")";
      if (!esqlyearfromdate)
      {
        esql_yearfromdate +=
          "CREATE FUNCTION xpath_yearfromdate(" + variableTracker
            + " DATE) RETURNS INTEGER\n";
        esql_yearfromdate += "BEGIN\n";
        esql_yearfromdate += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_yearfromdate += "RETURN NULL;\n";
        esql_yearfromdate += "ELSE\n";
        esql_yearfromdate += "RETURN EXTRACT(YEAR FROM " + variableTracker
          + ");\n";
        esql_yearfromdate += "END IF;\n";
        esql_yearfromdate += "END;\n\n";
        esqlyearfromdate = true;
      }
    }
    if (funcName.equals("month-from-date"))
    {
      esql = "xpath_monthfromdate(" + xPathToESQL(xp) + ")";
      if (!esqlmonthfromdate)
      {
        esql_monthfromdate +=
          "CREATE FUNCTION xpath_monthfromdate(" + variableTracker
            + " DATE) RETURNS INTEGER\n";
        esql_monthfromdate += "BEGIN\n";
        esql_monthfromdate += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_monthfromdate += "RETURN NULL;\n";
        esql_monthfromdate += "ELSE\n";
        esql_monthfromdate += "RETURN EXTRACT(MONTH FROM " + variableTracker
          + ");\n";
        esql_monthfromdate += "END IF;\n";
        esql_monthfromdate += "END;\n\n";
        esqlmonthfromdate = true;
      }
    }
    if (funcName.equals("day-from-date"))
    {
      esql = "xpath_dayfromdate(" + xPathToESQL(xp) + ")";
      if (!esqldayfromdate)
      {
        esql_dayfromdate +=
          "CREATE FUNCTION xpath_dayfromdate(" + variableTracker
            + " DATE) RETURNS INTEGER\n";
        esql_dayfromdate += "BEGIN\n";
        esql_dayfromdate += "IF (" + variableTracker + " IS NULL) THEN\n";
        esql_dayfromdate += "RETURN NULL;\n";
        esql_dayfromdate += "ELSE\n";
        esql_dayfromdate += "RETURN EXTRACT(DAY FROM " + variableTracker
          + ");\n";
        esql_dayfromdate += "END IF;\n";
        esql_dayfromdate += "END;\n\n";
        esqldayfromdate = true;
      }
    }
    if (funcName.equals("hours-from-time"))
    {
      esql = "xpath_hoursfromtime(" + xPathToESQL(xp) + ")";
      if (!esqlhoursfromtime)
      {
        esql_hoursfromtime +=
          "CREATE FUNCTION xpath_hoursfromtime(" + variableTracker
            + " TIME) RETURNS INTEGER\n";
        esql_hoursfromtime += "BEGIN\n";
        esql_hoursfromtime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_hoursfromtime += "RETURN NULL;\n";
        esql_hoursfromtime += "ELSE\n";
        esql_hoursfromtime +=
          "RETURN EXTRACT(HOUR FROM " + variableTracker + ");\n";
        esql_hoursfromtime += "END IF;\n";
        esql_hoursfromtime += "END;\n\n";
        esqlhoursfromtime = true;
      }
    }
    if (funcName.equals("minutes-from-time"))
    {
      esql = "xpath_minutesfromtime(" + xPathToESQL(xp) + ")";
      if (!esqlminutesfromtime)
      {
        esql_minutesfromtime +=
          "CREATE FUNCTION xpath_minutesfromtime(" + variableTracker
            + " TIME) RETURNS INTEGER\n";
        esql_minutesfromtime += "BEGIN\n";
        esql_minutesfromtime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_minutesfromtime += "RETURN NULL;\n";
        esql_minutesfromtime += "ELSE\n";
        esql_minutesfromtime += "RETURN EXTRACT(MINUTE FROM "
          + variableTracker + ");\n";
        esql_minutesfromtime += "END IF;\n";
        esql_minutesfromtime += "END;\n\n";
        esqlminutesfromtime = true;
      }
    }
    if (funcName.equals("seconds-from-time"))
    {
      esql = "xpath_secondsfromtime(" + xPathToESQL(xp) + ")";
      if (!esqlsecondsfromtime)
      {
        esql_secondsfromtime +=
          "CREATE FUNCTION xpath_secondsfromtime(" + variableTracker
            + " TIME) RETURNS DECIMAL\n";
        esql_secondsfromtime += "BEGIN\n";
        esql_secondsfromtime += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_secondsfromtime += "RETURN NULL;\n";
        esql_secondsfromtime += "ELSE\n";
        esql_secondsfromtime += "RETURN CAST(EXTRACT(SECOND FROM "
          + variableTracker + ") AS DECIMAL);\n";
        esql_secondsfromtime += "END IF;\n";
        esql_secondsfromtime += "END;\n\n";
        esqlsecondsfromtime = true;
      }
    }
    // Duration helpers take an INTERVAL parameter, whereas the date ones take DATE, the time ones
    // TIME and the dateTime ones TIMESTAMP.
    if (funcName.equals("years-from-duration"))
    {
      esql = "xpath_yearsfromduration(" + xPathToESQL(xp) + ")";
      if (!esqlyearsfromduration)
      {
        esql_yearsfromduration +=
          "CREATE FUNCTION xpath_yearsfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_yearsfromduration += "BEGIN\n";
        esql_yearsfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_yearsfromduration += "RETURN NULL;\n";
        esql_yearsfromduration += "ELSE\n";
        esql_yearsfromduration += "RETURN CAST(EXTRACT(YEAR FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_yearsfromduration += "END IF;\n";
        esql_yearsfromduration += "END;\n\n";
        esqlyearsfromduration = true;
      }
    }
    if (funcName.equals("months-from-duration"))
    {
      esql = "xpath_monthsfromduration(" + xPathToESQL(xp) + ")";
      if (!esqlmonthsfromduration)
      {
        esql_monthsfromduration +=
          "CREATE FUNCTION xpath_monthsfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_monthsfromduration += "BEGIN\n";
        esql_monthsfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_monthsfromduration += "RETURN NULL;\n";
        esql_monthsfromduration += "ELSE\n";
        esql_monthsfromduration += "RETURN CAST(EXTRACT(MONTH FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_monthsfromduration += "END IF;\n";
        esql_monthsfromduration += "END;\n\n";
        esqlmonthsfromduration = true;
      }
    }
    if (funcName.equals("days-from-duration"))
    {
      esql = "xpath_daysfromduration(" + xPathToESQL(xp) + ")";
      if (!esqldaysfromduration)
      {
        esql_daysfromduration +=
          "CREATE FUNCTION xpath_daysfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_daysfromduration += "BEGIN\n";
        esql_daysfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_daysfromduration += "RETURN NULL;\n";
        esql_daysfromduration += "ELSE\n";
        esql_daysfromduration += "RETURN CAST(EXTRACT(DAY FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_daysfromduration += "END IF;\n";
        esql_daysfromduration += "END;\n\n";
        esqldaysfromduration = true;
      }
    }
    if (funcName.equals("hours-from-duration"))
    {
      esql = "xpath_hoursfromduration(" + xPathToESQL(xp) + ")";
      if (!esqlhoursfromduration)
      {
        esql_hoursfromduration +=
          "CREATE FUNCTION xpath_hoursfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_hoursfromduration += "BEGIN\n";
        esql_hoursfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_hoursfromduration += "RETURN NULL;\n";
        esql_hoursfromduration += "ELSE\n";
        esql_hoursfromduration += "RETURN CAST(EXTRACT(HOUR FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_hoursfromduration += "END IF;\n";
        esql_hoursfromduration += "END;\n\n";
        esqlhoursfromduration = true;
      }

    }
    if (funcName.equals("minutes-from-duration"))
    {
      esql = "xpath_minutesfromduration(" + xPathToESQL(xp) + ")";
      if (!esqlminutesfromduration)
      {
        esql_minutesfromduration +=
          "CREATE FUNCTION xpath_minutesfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_minutesfromduration += "BEGIN\n";
        esql_minutesfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_minutesfromduration += "RETURN NULL;\n";
        esql_minutesfromduration += "ELSE\n";
        esql_minutesfromduration += "RETURN CAST(EXTRACT(MINUTE FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_minutesfromduration += "END IF;\n";
        esql_minutesfromduration += "END;\n\n";
        esqlminutesfromduration = true;
      }
    }
    if (funcName.equals("seconds-from-duration"))
    {
      esql = "xpath_secondsfromduration(" + xPathToESQL(xp) + ")";
      if (!esqlsecondsfromduration)
      {
        esql_secondsfromduration +=
          "CREATE FUNCTION xpath_secondsfromduration(" + variableTracker
            + " INTERVAL) RETURNS INTEGER\n";
        esql_secondsfromduration += "BEGIN\n";
        esql_secondsfromduration += "IF (" + variableTracker
          + " IS NULL) THEN\n";
        esql_secondsfromduration += "RETURN NULL;\n";
        esql_secondsfromduration += "ELSE\n";
        esql_secondsfromduration += "RETURN CAST(EXTRACT(SECOND FROM "
          + variableTracker + ") AS INTEGER);\n";
        esql_secondsfromduration += "END IF;\n";
        esql_secondsfromduration += "END;\n\n";
        esqlsecondsfromduration = true;
      }
    }

    return esql;
  }

  /**
   * Joins elementStack into the dotted target path of a SET. Entry 0 is always OutputRoot, and
   * entry 1 decides where the path lands. A header name, compared without any "[index]" suffix, is
   * kept as it is. Anything else is the message body: it goes under the output domain or under
   * OutBodyRef, and InsertOutRootNow is raised each time. Later entries are appended as stored.
   */
  private static String getElementPath()
  {
    StringBuffer buf = new StringBuffer();
    int pathLength = elementStack.size();
    int posleftbracket;
    for (int i = 0; i < pathLength; i++)
    {
      // Only the part before "[" is compared, so "MQMD[A1]" still counts as the MQMD header.
      posleftbracket = elementStack.elementAt(i).toString().indexOf('[');
      if (posleftbracket == -1)
      {
        posleftbracket = elementStack.elementAt(i).toString().length();
      }

      // For MRM the first body step names the message root and is replaced by the domain, e.g.
      // OutputRoot, Order, Total gives OutputRoot.MRM.Total.
      if (i == 1 && outd.equals("MRM"))
      {
        buf.append(".");
        if (elementStack.elementAt(i).toString().substring(0, posleftbracket)
          .equals("Properties"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQMD"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQCFH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQCIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQDLH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQIIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQMDE"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH2"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH2C"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRMH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQSAPH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQWIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("SMQ_BMH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPInputHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPRequestHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPReplyHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPResponseHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("JMSTransport"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else
        {
          InsertOutRootNow++;
          if (OutBodyRef)
          {
            // buf holds exactly "OutputRoot." at this point, ten letters plus the dot, so removing
            // 11 characters empties it before OutBodyRef is written; e.g. OutputRoot, Order, Total
            // gives OutBodyRef.Total.
            buf.delete(buf.length() - 11, buf.length());
            buf.append("OutBodyRef");
          }
          else
          {
            buf.append(outd);
          }
        }
      }
      else if (i == 1 && !outd.equals("MRM"))
      {
        // Other domains keep the root element name after the domain, e.g. outd XMLNSC with
        // OutputRoot, Order, Total gives OutputRoot.XMLNSC.Order.Total, or OutBodyRef.Order.Total
        // when OutBodyRef is set. A step named SOAP_Domain_Msg becomes SOAP itself.
        buf.append(".");
        if (elementStack.elementAt(i).toString().substring(0, posleftbracket)
          .equals("Properties"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQMD"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQCFH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQCIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQDLH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQIIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQMDE"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH2"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRFH2C"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQRMH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQSAPH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("MQWIH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("SMQ_BMH"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPInputHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPRequestHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPReplyHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("HTTPResponseHeader"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("JMSTransport"))
        {
          buf.append(elementStack.elementAt(i).toString());
        }
        else if (elementStack.elementAt(i).toString()
          .substring(0, posleftbracket).equals("SOAP_Domain_Msg"))
        {
          buf.append("SOAP");
        }
        else
        {
          // Counted on every body path; processNode and processNodeFor act only when the count has
          // just reached 1.
          InsertOutRootNow++;
          if (OutBodyRef)
          {
            buf.delete(buf.length() - 11, buf.length());
            buf.append("OutBodyRef");
            buf.append(".");
            buf.append(elementStack.elementAt(i));
          }
          else
          {
            buf.append(outd);
            buf.append(".");
            buf.append(elementStack.elementAt(i));
          }
        }
      }
      else
      {
        // Entries beyond the body root are appended as stored, so loop indexes such as "Item[A1]"
        // survive into the path.
        if (i > 0)
        {
          buf.append(".");
        }
        buf.append(elementStack.elementAt(i));
      }
    }

    return buf.toString();
  }

  /**
   * Returns eight spaces plus four per depth level, e.g. tabCount 2 gives 24 spaces.
   */
  private static String getTab()
  {
    String spaces = singleTab;

    for (int i = 0; i < tabCount; i++)
    {
      spaces = spaces + "    ";
    }
    return spaces;
  }

  private static void addTabCount()
  {
    tabCount++;
  }

  private static void minusTabCount()
  {
    tabCount--;
  }

  /**
   * Shortens an expression using the references declared by open loops, then the InBodyRef
   * reference. Loop refs are tried innermost first. With an outer loop A1 over $source/Order/Item
   * and an inner loop A3 over $source/Order/Item/Part,
   * InputRoot.XMLNSC.Order.Item[A1].Part[A3].Qty becomes A3_REF.Qty. Trying A1_REF first would
   * give A1_REF.Part[A3].Qty, which the inner path no longer matches.
   */
  private static String substituteRefs(String expr)
  {
    if (!inScopeRefs.isEmpty())
    {
      int j = inScopeRefs.size();
      // Each reference replaces only its first occurrence in the expression.
      for (int i = 0; i < inScopeRefs.size(); i++)
      {
        j = inScopeRefs.size() - i - 1;
        if (refHashMap.containsKey(inScopeRefs.get(j)))
        {
          expr =
            replaceFirstLiteral(expr, refHashMap.get(inScopeRefs.get(j))
              .toString(), inScopeRefs.get(j).toString());
        }
      }
    }

    // With domain XMLNSC, InputRoot.XMLNSC.Order.Id becomes InBodyRef.Order.Id, matching the
    // declaration main writes; only the first occurrence is replaced.
    if (InBodyRef)
    {
      expr =
        replaceFirstLiteral(expr, "InputRoot." + ind, "InBodyRef");
    }

    return expr;
  }

  /**
   * Replaces the first occurrence of search by plain text comparison, unlike String.replaceFirst,
   * so the dots and brackets in paths such as Item[A1] match literally; input that does not
   * contain search is returned unchanged.
   */
  private static String replaceFirstLiteral(String in, String search,
    String replace)
  {
    int idx = in.indexOf(search);
    if (idx == -1)
    {
      // no replacement needs to be done.
      return in;
    }
    StringBuffer ret = new StringBuffer();
    ret.append(in.substring(0, idx));
    ret.append(replace);
    ret.append(in.substring(idx + search.length()));

    return ret.toString();
  }

  /**
   * Converts the mapping file at loc into a complete ESQL module named modname_Compute and returns
   * its text. indomain and outdomain select the input and output message domains, and InBRef and
   * OutBRef switch on the InBodyRef and OutBodyRef references. Any exception during parsing or
   * walking is printed, and the module is still closed and returned with what was generated up to
   * that point.
   */
  public static String main(String loc, String indomain, String outdomain,
    String modname, boolean InBRef, boolean OutBRef)
    throws ParserConfigurationException, SAXException, IOException
  {
    ind = indomain;
    outd = outdomain;
    InBodyRef = InBRef;
    OutBodyRef = OutBRef;

    if (!setupDone)
    {
      doSetup();
    }

    // The buffer is static and still holds the previous result, so it is emptied here rather than
    // before returning.
    esqlBuf.delete(0, esqlBuf.length());
    esqlBuf
      .append("-- This file contains ESQL generated from a msgmap mapping file\n\n");
    esqlBuf.append("CREATE COMPUTE MODULE " + modname + "_Compute\n\n");
    esqlBuf.append(getTab()
      + "CREATE FUNCTION Main() RETURNS BOOLEAN\n");
    esqlBuf.append(getTab() + "BEGIN\n\n");
    // Statements inside Main sit one level deeper; the matching minusTabCount follows the walk.
    addTabCount();

    if (InBodyRef)
    {
      esqlBuf.append(getTab() + "DECLARE InBodyRef REFERENCE TO InputRoot."
        + ind + ";\n");
    }

    // Parse & walk the graph
    try
    {
      // loc is passed to DocumentBuilder.parse(String), which reads it as a URI.
      Document msgmap = builder.parse(loc);
      // The document's first child is taken as the mapping root, and the MapOperation element is
      // looked up among its direct children only.
      Node root = msgmap.getFirstChild();
      Node mapoperation =
        searchForChild(root, "maplang:MapOperation", null, null, false);

      // If no MapOperation child exists, this call fails on null and the catch below reports it,
      // so Main holds only what was written before the parse.
      NodeList children = mapoperation.getChildNodes();
      int numChildren = children.getLength();
      for (int i = 0; i < numChildren; i++)
      {
        Node child = children.item(i);
        String childname = child.getNodeName();
        // Each namespaces child yields DECLARE prefix NAMESPACE 'uri', with the prefix taken from
        // its prefix child, so these declarations open Main before any statement the walk
        // produces.
        if (childname.equals("namespaces"))
        {
          String nsuri = getAttrValue(child, "namespaceName");
          String nsprefix =
            getAttrValue(searchForChild(child, "prefix", null, null, false),
              "prefixName");
          esqlBuf.append(getTab() + "DECLARE " + nsprefix
            + " NAMESPACE '" + nsuri + "';\n");
        }
      }
      // The walk starts at the mapping root, not at MapOperation, so every element in the file is
      // visited in document order.
      walk(root);

    }
    catch (Exception e)
    {
      log("Hit Exception! " + e.toString());
    }

    // Returns to module level for the closing RETURN and END of Main.
    minusTabCount();

    esqlBuf.append("\n" + getTab() + "RETURN TRUE;\n");
    esqlBuf.append(getTab() + "END;\n\n");

    // Helper functions used during the walk follow Main inside the module, in this fixed order
    // whatever the order of first use.
    if (esqlempty)
    {
      esqlBuf.append(esql_empty);
    }
    if (esqlexists)
    {
      esqlBuf.append(esql_exists);
    }
    if (esqlnot)
    {
      esqlBuf.append(esql_not);
    }
    if (esqlyearfromdateTime)
    {
      esqlBuf.append(esql_yearfromdateTime);
    }
    if (esqlmonthfromdateTime)
    {
      esqlBuf.append(esql_monthfromdateTime);
    }
    if (esqldayfromdateTime)
    {
      esqlBuf.append(esql_dayfromdateTime);
    }
    if (esqlhoursfromdateTime)
    {
      esqlBuf.append(esql_hoursfromdateTime);
    }
    if (esqlminutesfromdateTime)
    {
      esqlBuf.append(esql_minutesfromdateTime);
    }
    if (esqlsecondsfromdateTime)
    {
      esqlBuf.append(esql_secondsfromdateTime);
    }
    if (esqlyearfromdate)
    {
      esqlBuf.append(esql_yearfromdate);
    }
    if (esqlmonthfromdate)
    {
      esqlBuf.append(esql_monthfromdate);
    }
    if (esqldayfromdate)
    {
      esqlBuf.append(esql_dayfromdate);
    }
    if (esqlhoursfromtime)
    {
      esqlBuf.append(esql_hoursfromtime);
    }
    if (esqlminutesfromtime)
    {
      esqlBuf.append(esql_minutesfromtime);
    }
    if (esqlsecondsfromtime)
    {
      esqlBuf.append(esql_secondsfromtime);
    }
    if (esqlyearsfromduration)
    {
      esqlBuf.append(esql_yearsfromduration);
    }
    if (esqlmonthsfromduration)
    {
      esqlBuf.append(esql_monthsfromduration);
    }
    if (esqldaysfromduration)
    {
      esqlBuf.append(esql_daysfromduration);
    }
    if (esqlhoursfromduration)
    {
      esqlBuf.append(esql_hoursfromduration);
    }
    if (esqlminutesfromduration)
    {
      esqlBuf.append(esql_minutesfromduration);
    }
    if (esqlsecondsfromduration)
    {
      esqlBuf.append(esql_secondsfromduration);
    }

    // Resets the shared state for the next call. ind and outd are not reset because main assigns
    // them on entry, and the builder and setupDone persist across calls.
    elementStack.clear();
    elementStack.push("OutputRoot");
    variableTracker = "A";
    variableNumber = 1;
    loopHashMap.clear();
    occursHashMap.clear();
    refHashMap.clear();
    inScopeRefs.clear();
    tabCount = 0;
    InsertOutRootNow = 0;
    OutRootInsertPoint = 0;
    OutRootIfInsert = "";
    OutRootDecAlreadyExists = false;
    OutRootDecAlreadyExistsIf = false;
    InBodyRef = false;
    OutBodyRef = false;
    esqlempty = false;
    esql_empty = "";
    esqlexists = false;
    esql_exists = "";
    esqlnot = false;
    esql_not = "";
    esqlyearfromdateTime = false;
    esql_yearfromdateTime = "";
    esqlmonthfromdateTime = false;
    esql_monthfromdateTime = "";
    esqldayfromdateTime = false;
    esql_dayfromdateTime = "";
    esqlhoursfromdateTime = false;
    esql_hoursfromdateTime = "";
    esqlminutesfromdateTime = false;
    esql_minutesfromdateTime = "";
    esqlsecondsfromdateTime = false;
    esql_secondsfromdateTime = "";
    esqlyearfromdate = false;
    esql_yearfromdate = "";
    esqlmonthfromdate = false;
    esql_monthfromdate = "";
    esqldayfromdate = false;
    esql_dayfromdate = "";
    esqlhoursfromtime = false;
    esql_hoursfromtime = "";
    esqlminutesfromtime = false;
    esql_minutesfromtime = "";
    esqlsecondsfromtime = false;
    esql_secondsfromtime = "";
    esqlyearsfromduration = false;
    esql_yearsfromduration = "";
    esqlmonthsfromduration = false;
    esql_monthsfromduration = "";
    esqldaysfromduration = false;
    esql_daysfromduration = "";
    esqlhoursfromduration = false;
    esql_hoursfromduration = "";
    esqlminutesfromduration = false;
    esql_minutesfromduration = "";
    esqlsecondsfromduration = false;
    esql_secondsfromduration = "";

    // Closes the module that the header opened with CREATE COMPUTE MODULE; the reset above leaves
    // the buffer untouched, so this line follows the helper functions.
    esqlBuf.append("END MODULE;");
    return esqlBuf.toString();
  }
}
