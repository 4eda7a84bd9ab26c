package com.zalviren.testability.filter.parser;

import com.zalviren.testability.filter.spec.ParsedRule;
import com.zalviren.testability.filter.spec.ParsedSpec;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNullableByDefault;

/**
 * Recursive-descent parser for the rule spec with a two-token lookahead. It fills filterBuilder
 * with a class glob, an optional superclass glob, optional interface globs and optional method
 * rules.
 */
@ParametersAreNullableByDefault
public class GrammarParser implements ParserContract {
  private ParsedSpec.SpecFilterBuilder filterBuilder = new ParsedSpec.SpecFilterBuilder();
  private ParsedRule.RuleBody currentRule = null;
  /**
   * Collects token images across several consumes so that a multi-token name becomes one string.
   * takeToken empties it.
   */
  private StringBuilder tokenBuffer = new StringBuilder();

  private void appendToken() {
    tokenBuffer.append(lookaheadNode.image);
  }

  private String takeToken() {
    // If nothing was appended, the current token's own image is used.
    String tok = tokenBuffer.length() == 0 ? lookaheadNode.image : tokenBuffer.toString();
    tokenBuffer.setLength(0);
    return tok;
  }

  private void endTokenSpec() {
    filterBuilder.addInterfaceGlob(takeToken());
  }

  private void endRuleBody() {
    // currentRule must already exist. parseSpec creates it before any parameter is parsed.
    currentRule.addParameterType(takeToken());
  }

  /** Token manager. */
  private TokenStream tokenStream;
  /** Character input of the token manager. */
  private CharStream charStream;
  /** Current token. */
  private TokenNode lookaheadNode;
  /** Kind of the next token; -1 when unknown. */
  private int lastTokenKind;
  /** Number of tokens consumed. */
  private int tokenIndex;
  private final int[] emptyInts = new int[0];
  private static int[] staticEmptyInts = new int[0];
  /** Recorded lookahead choice points, one chain per lookahead method. */
  private final ChoicePoint[] choicePoints = new ChoicePoint[18];

  private boolean recovering = false;
  private int tokensSinceReset = 0;
  /**
   * A single shared instance without a stack trace, so throwing it to cut a lookahead short stays
   * cheap.
   */
  private static final ParseAbort abortSignal = new ParseAbort();

  /** List of all token sequences */
  private List<int[]> expansions = new ArrayList<int[]>();
  /** Current token sequence */
  private int[] currentExpansion;
  /** Next expected token or -1 */
  private int expectedKind = -1;
  /**
   * Sized 100. recordExpansion drops positions of 100 or more, so writes stay inside the array.
   */
  private int[] expansionBuffer = new int[100];
  private int expansionLength;
  private TokenNode lookaheadCursor;
  private TokenNode lookaheadMark;
  private int lookaheadDepth;

  public final ParsedSpec parseSpec() {
    try {
      parseQualifiedName();
      filterBuilder.setClassGlob(takeToken());
      // Each check looks at most 2 tokens ahead and moves nothing. A true result means the branch
      // may start here.
      if (checkOptional(2)) {
        consumeToken(7);
        parseQualifiedName();
      filterBuilder.setSuperclassGlob(takeToken());
      }

      if (checkChoiceList(2)) {
        consumeToken(8);
        parseQualifiedName();
      endTokenSpec();
      while (checkRuleBody(2)) {
        consumeToken(10);
        parseQualifiedName();
      endTokenSpec();
      }
      }

      if (checkRuleEntry(2)) {
        consumeToken(20);
        do {
          if (checkGroup(2)) {
            parseNamePart();
          }
          else if (checkToken(2)) {
            consumeToken(12);
        appendToken();
          }
          else {
            consumeToken(-1);
            throw new ParseException();
          }

      // Each rule is added when the next one starts. The last rule is added after the final token
      // at the end of parseSpec.
      filterBuilder.addRule(currentRule);
      currentRule = new ParsedRule.RuleBody();
      currentRule.setMethodGlob(takeToken());
      if (checkRuleStart(2)) {
        consumeToken(17);
      // Called only once the parameter list opens, before any parameter is added.
      currentRule.startParameters();
      if (checkRuleHead(2)) {
        parseParameter();
        while (checkRuleItems(2)) {
          consumeToken(19);
          parseParameter();
        }
      }

      consumeToken(18);
      }

          consumeToken(13);
        } while (checkMoreRules(2));
        consumeToken(21);
      }

      // The last token must be of kind 0. Any other token left over makes the parse fail.
      consumeToken(0);
      filterBuilder.addRule(currentRule);
      return filterBuilder.build();
    } catch (Throwable e) {
      // Passes every throwable on unchanged, checked ones included, without wrapping.
      throw rethrow(e);
    }
  }

  /**
   * One name part: a first token of kind 11 or 9, then more tokens of those kinds while lookahead
   * allows. Every consumed image goes to tokenBuffer.
   */
  private void parseNamePart() {
    try {
      if (checkSpecStart(2)) {
        consumeToken(11);
      }
      else if (checkAlternativeStart(2)) {
        consumeToken(9);
      }
      else {
        consumeToken(-1);
        throw new ParseException();
      }

      do {
      appendToken();
      if (checkSequenceStart(2)) {
        if (checkSeparator(2)) {
        consumeToken(11);
      }
        else if (checkTerminator(2)) {
        consumeToken(9);
      }
        else {
          consumeToken(-1);
          throw new ParseException();
        }

      }

      else {
        break;
      }
      } while (true);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Name parts joined by kind-14 tokens. Those images are appended too, so the whole name ends up
   * in tokenBuffer.
   */
  private void parseQualifiedName() {
    parseNamePart();

    while (checkRepeat(2)) {
      consumeToken(14);
      appendToken();
      parseNamePart();
    }

  }

  /**
   * One parameter type: kind 11, then pairs of kinds 14 and 11, then any number of suffixes.
   * endRuleBody stores the joined images as one type.
   */
  private void parseParameter() {
    consumeToken(11);
      appendToken();
    while (checkSeparatorItem(2)) {
      consumeToken(14);
        appendToken();
      consumeToken(11);
        appendToken();
    }

    while (checkRuleCall(2)) {
      parseArraySuffix();
    }

    endRuleBody();
  }

  /**
   * Both tokens' images are appended, so each suffix adds two images to the parameter type.
   */
  private void parseArraySuffix() {
    consumeToken(15);
    appendToken();
    consumeToken(16);
      appendToken();
  }

  private boolean checkSpecStart(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    // Lookahead walks a separate cursor from lookaheadNode, so a check consumes nothing whatever
    // its result.
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      // match methods return true on a mismatch, hence the negation. The finally block records a
      // choice point even when abortSignal is thrown.
      return !matchNoop();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(0, kind);
    }
  }

  private boolean checkAlternativeStart(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchAlternativeTail();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(1, kind);
    }
  }

  private boolean checkSequenceStart(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchSequence();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(2, kind);
    }
  }

  private boolean checkSeparator(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchTokenKind();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(3, kind);
    }
  }

  private boolean checkTerminator(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchGroupBody();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(4, kind);
    }
  }

  private boolean checkRepeat(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchRepeat();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(5, kind);
    }
  }

  private boolean checkGroup(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchGroupTail();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(6, kind);
    }
  }

  private boolean checkToken(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchSingleToken();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(7, kind);
    }
  }

  private boolean checkOptional(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchOptional();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(8, kind);
    }
  }

  private boolean checkChoiceList(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchOptionalSequence();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(9, kind);
    }
  }

  private boolean checkRuleEntry(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchRuleItems();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(10, kind);
    }
  }

  private boolean checkRuleBody(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchAlternatives();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(11, kind);
    }
  }

  private boolean checkMoreRules(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchEnd();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(12, kind);
    }
  }

  private boolean checkRuleStart(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchRuleTail();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(13, kind);
    }
  }

  private boolean checkRuleItems(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchGroupItems();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(14, kind);
    }
  }

  private boolean checkRuleHead(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchRuleHead();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(15, kind);
    }
  }

  private boolean checkSeparatorItem(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchSeparatorItem();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(16, kind);
    }
  }

  private boolean checkRuleCall(int kind) {

    // Save current token in lookahead node to be later retrieved from
    // this choice point
    lookaheadDepth = 2;
    lookaheadMark = lookaheadCursor = lookaheadNode;

    try {
      return !matchRuleCall();
    }
    catch (ParseAbort b) {
    // The lookahead limit was reached without a mismatch; this counts as a match.
    return true;
    }
    finally {

      // Unconditionally record current choice for error reporting.
      pushChoice(17, kind);
    }
  }

  /** Consume a token. */
  private TokenNode consumeToken(int kind) {
    try {
      TokenNode oldToken;
      // Tokens already read by lookahead are reused from the next chain. A new token is read only
      // past its end.
      if ((oldToken = lookaheadNode).next != null)
        lookaheadNode = lookaheadNode.next;
      else
        lookaheadNode = lookaheadNode.next = tokenStream.nextToken();
      lastTokenKind = -1;

      if (lookaheadNode.kind == kind) {
        tokenIndex++;
        // Every 100 matched tokens, choice points behind tokenIndex drop their token reference, so
        // the tokens they held can be collected.
        if (++tokensSinceReset > 100) {
          tokensSinceReset = 0;
          for (int i = 0; i < choicePoints.length; i++) {
            ChoicePoint ec = choicePoints[i];
            while (ec != null) {
              if (ec.tokenKindAt < tokenIndex) ec.tokenAt = null;
              ec = ec.nextChoice;
            }
          }
        }

        return lookaheadNode;
      }

      // On a mismatch lookaheadNode is restored, so the error is built from the last matched
      // token.
      lookaheadNode = oldToken;
      expectedKind = kind;
      throw buildError();
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /** Step through lookahead expansion. */
  private boolean scanToken(int kind) {

    // When the cursor reaches the mark, one more token is taken and the remaining depth drops by
    // one. This is how the 2-token limit is counted.
    if (lookaheadCursor == lookaheadMark) {
      lookaheadDepth--;
      if (lookaheadCursor.next == null) {
        TokenNode n = lookaheadCursor;
        lookaheadCursor = n.next = tokenStream.nextToken();
        lookaheadMark = lookaheadCursor;
      }
      else lookaheadMark = lookaheadCursor = lookaheadCursor.next;
    }
    else lookaheadCursor = lookaheadCursor.next;

    // During replay, the distance from the current token to the cursor is recorded as the position
    // of the kind being tried.
    if (recovering) {
      int len = 0;
      TokenNode node = lookaheadNode;
      for (; node != null && node != lookaheadCursor; node = node.next) len++;
      if (node != null) recordExpansion(kind, len);
    }

    // True means mismatch. Matching the last allowed token ends the whole lookahead with
    // abortSignal, which the callers count as a match.
    if (lookaheadCursor.kind != kind) return true;
    if (lookaheadDepth == 0 && lookaheadCursor == lookaheadMark) throw abortSignal;
    return false;
  }

  private void recordExpansion(int kind, int len) {
    // Positions of 100 or more are ignored, which keeps expansionBuffer in bounds.
    if (len >= 100) return;
    // A position one past the current sequence extends that sequence.
    if (len == expansionLength + 1) {
      expansionBuffer[expansionLength++] = kind; return;
    }
    if (expansionLength == 0) return;
    currentExpansion = new int[expansionLength];
    for (int i = 0; i < expansionLength; i++) currentExpansion[i] = expansionBuffer[i];
    // the sequence is added when an equal one is already listed
    loop: for (int[] a: expansions) {
      if (a.length != currentExpansion.length) continue;
      for (int i = 0; i < currentExpansion.length; i++) {
        if (a[i] != currentExpansion[i]) continue loop;
      }
      expansions.add(currentExpansion);
      break;
    }
    // reset
    if (len != 0) { expansionLength = len; expansionBuffer[len - 1] = kind; }
  }

  private ParseException buildError() {
    expansions.clear();
    // One slot per token kind, so every kind must stay below 23.
    boolean[] done = new boolean[23];
    // consumeToken(-1) leaves expectedKind negative, so no single expected kind is listed.
    if (expectedKind >= 0) { done[expectedKind] = true; expectedKind = -1; }
    for (int i = 0; i < 23; i++) {
      if (done[i]) {
        currentExpansion = new int[1]; currentExpansion[0] = i;
        expansions.add(currentExpansion);
      }
    }
    expansionLength = 0;
    replayChoices();
    // Position 0 closes the sequence still in the buffer without starting a new one.
    recordExpansion(0, 0);
    int[][] agree = new int[expansions.size()][];
    for (int i = 0; i < expansions.size(); i++) agree[i] = expansions.get(i);
    return new ParseException(lookaheadNode, agree, tokenImage);
  }

  /**
   * Reruns the recorded lookaheads with recording on, to collect the token kinds that could have
   * come next.
   */
  private void replayChoices() {
    recovering = true;
    for (int j = 0; j < 18; j++) {
      try {
        ChoicePoint ec = choicePoints[j];
        do {
          // Entries whose tokenAt was cleared every 100 tokens lie below tokenIndex and are
          // skipped here, so tokenAt is set whenever it is used.
          if (ec.tokenKindAt <= tokenIndex) continue;
          lookaheadDepth = ec.choiceKind;
          lookaheadMark = lookaheadCursor = ec.tokenAt;
          switch (j) {
            case 0: matchNoop(); break;
            case 1: matchAlternativeTail(); break;
            case 2: matchSequence(); break;
            case 3: matchTokenKind(); break;
            case 4: matchGroupBody(); break;
            case 5: matchRepeat(); break;
            case 6: matchGroupTail(); break;
            case 7: matchSingleToken(); break;
            case 8: matchOptional(); break;
            case 9: matchOptionalSequence(); break;
            case 10: matchRuleItems(); break;
            case 11: matchAlternatives(); break;
            case 12: matchEnd(); break;
            case 13: matchRuleTail(); break;
            case 14: matchGroupItems(); break;
            case 15: matchRuleHead(); break;
            case 16: matchSeparatorItem(); break;
            case 17: matchRuleCall(); break;
            default: break;
          }
        } while ((ec = ec.nextChoice) != null);
      }
      catch (ParseAbort b) {}
    }
    recovering = false;
  }

  /** Record a choice point for the lookahead method at the given index. */
  private void pushChoice(int index, int amount) {
    // Reuses the first entry that is no longer ahead of tokenIndex. A new entry is appended only
    // when every entry is still ahead.
    ChoicePoint ec = choicePoints[index];
    while (ec.tokenKindAt > tokenIndex) {
      if (ec.nextChoice == null) {
        ec = ec.nextChoice = new ChoicePoint();
        break;
      }
      ec = ec.nextChoice;
    }
    // Furthest index this lookahead covered, e.g. tokenIndex 5, amount 2, and a stop after one
    // token (lookaheadDepth 1) gives 6.
    ec.tokenKindAt = tokenIndex + amount - lookaheadDepth;
    ec.tokenAt = lookaheadNode;
    ec.choiceKind = amount;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    // T is inferred as RuntimeException at the call sites, so checked throwables pass without
    // being declared or wrapped.
    throw (T) e; // inferred as RuntimeException by compiler
  }

  /** Constructor. */
  public GrammarParser(InputStream stream) {
    this(stream, null);
  }
  /** Constructor. */
  private GrammarParser(InputStream stream, String encoding) {
    try { charStream = new CharStream(stream, null, 1, 1); }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    tokenStream = new TokenStream(charStream);
    // An empty head token. The first real token hangs off its next link and is read on the first
    // consume or lookahead.
    lookaheadNode = new TokenNode();
    lastTokenKind = -1;
    tokenIndex = 0;
    // Every slot gets a node, so pushChoice and replayChoices never start from a null head.
    for (int i = 0; i < choicePoints.length; i++) choicePoints[i] = new ChoicePoint();
  }

  private boolean matchTokenKind() {
    if (scanToken(11)) return true;
    return false;
  }

  /**
   * Two alternatives. The cursor is rewound before the second, and a mismatch is reported only
   * when both fail.
   */
  private boolean matchSequence() {
    TokenNode s = lookaheadCursor;
    if (matchTokenKind()) {
      lookaheadCursor = s;
      if (matchGroupBody()) return true;
    }
    return false;
  }

  private boolean matchLookahead() {
    if (scanToken(20)) return true;
    if (matchEnd()) return true;
    TokenNode s;
    // Zero-or-more repetition: it repeats while the sub-match succeeds, then rewinds to the start
    // of the failed attempt. It ends at a mismatch or when abortSignal is thrown at the limit.
    do {
      s = lookaheadCursor;
    } while (!matchEnd());
    lookaheadCursor = s;
    return false;
  }

  private boolean matchRuleCall() {
    if (matchCallOrNothing()) return true;
    return false;
  }

  private boolean matchAlternatives() {
    if (scanToken(10)) return true;
    if (matchNothing()) return true;
    return false;
  }

  private boolean matchSeparatorItem() {
    if (scanToken(14)) return true;
    if (scanToken(11)) return true;
    return false;
  }

  private boolean matchOptionalToken() {
    if (scanToken(8)) return true;
    if (matchNothing()) return true;
    return false;
  }

  private boolean matchRuleHead() {
    if (matchSeparated()) return true;
    TokenNode s;
    do {
      s = lookaheadCursor;
    } while (!matchGroupItems());
    lookaheadCursor = s;
    return false;
  }

  private boolean matchSingleToken() {
    if (scanToken(12)) return true;
    return false;
  }

  private boolean matchOptionalSequence() {
    if (matchOptionalToken()) return true;
    return false;
  }

  private boolean matchTokenOrGroup() {
    if (scanToken(7)) return true;
    if (matchNothing()) return true;
    return false;
  }

  private boolean matchRepeat() {
    if (scanToken(14)) return true;
    if (matchNamePart()) return true;
    return false;
  }

  private boolean matchRuleItems() {
    if (matchLookahead()) return true;
    return false;
  }

  private boolean matchGroupBody() {
    if (scanToken(9)) return true;
    return false;
  }

  private boolean matchCallOrNothing() {
    if (scanToken(15)) return true;
    if (scanToken(16)) return true;
    return false;
  }

  private boolean matchAlternativeTail() {
    if (scanToken(9)) return true;
    return false;
  }

  private boolean matchGroupTail() {
    if (matchNamePart()) return true;
    return false;
  }

  private boolean matchRepeatTail() {
    TokenNode s = lookaheadCursor;
    if (matchGroupTail()) {
      lookaheadCursor = s;
      if (matchSingleToken()) return true;
    }
    return false;
  }

  private boolean matchSeparated() {
    if (scanToken(11)) return true;
    TokenNode s;
    do {
      s = lookaheadCursor;
    } while (!matchSeparatorItem());

    lookaheadCursor = s;
    do {
      s = lookaheadCursor;
    } while (!matchRuleCall());
    lookaheadCursor = s;
    return false;
  }

  private boolean matchOptional() {
    if (matchTokenOrGroup()) return true;
    return false;
  }

  private boolean matchNothing() {
    if (matchNamePart()) return true;
    return false;
  }

  private boolean matchBracket() {
    if (scanToken(17)) return true;
    TokenNode s = lookaheadCursor;
    // The optional part is skipped by rewinding the cursor when it does not match.
    if (matchRuleHead()) lookaheadCursor = s;
    if (scanToken(18)) return true;
    return false;
  }

  private boolean matchNoop() {
    if (scanToken(11)) return true;
    return false;
  }

  private boolean matchEnd() {
    if (matchStatement()) return true;
    return false;
  }

  private boolean matchGroupItems() {
    if (scanToken(19)) return true;
    if (matchSeparated()) return true;
    return false;
  }

  private boolean matchRuleTail() {
    if (matchBracket()) return true;
    return false;
  }

  private boolean matchNamePart() {
    TokenNode s = lookaheadCursor;
    if (matchNoop()) {
      lookaheadCursor = s;
      if (matchAlternativeTail()) return true;
    }
    do {
      s = lookaheadCursor;
    } while (!matchSequence());
    lookaheadCursor = s;
    return false;
  }

  private boolean matchStatement() {
    if (matchRepeatTail()) return true;
    TokenNode s = lookaheadCursor;
    if (matchRuleTail()) lookaheadCursor = s;
    if (scanToken(13)) return true;
    return false;
  }

  /**
   * An Error, so it passes through catch blocks written for Exception. fillInStackTrace is skipped
   * because one shared instance is thrown again and again.
   */
  private static final class ParseAbort extends Error {
    @Override
    public final Throwable fillInStackTrace() {
      return this;
    }
  }


  /**
   * tokenKindAt is the furthest index reached, tokenAt the token the lookahead started from, and
   * choiceKind its token limit. nextChoice links the entries of one check method.
   */
  static final class ChoicePoint {
    int tokenKindAt;
    TokenNode tokenAt;
    int choiceKind;
    ChoicePoint nextChoice;
  }
}
