/*
 * Holds one parsed test source and a queue of change sets, and merges them into a single printed
 * file when asked. Construction parses the source, runs it through a TestMerger transform,
 * reparses the transformed text, and numbers the first type's annotations and members. New change
 * sets wait in a pending list. combine turns each change of a pending set into an action, applies
 * it through the shared TestMerger, and then moves the sets to the applied list. Removing an
 * applied set marks the state INVALID, so the next combine reparses the transformed text and
 * replays every set in order.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.changes.ChangeSetRegistry;
import com.zalviren.combiner.location.SourcePosition;
import com.zalviren.combiner.registry.MethodGroupRegistry;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.StopWatchTimer;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.CombinedJavaParsingMessage;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ParserConfiguration;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Builds a fully computed output file from the initial test file and optional
 * {@link ChangeSet}s. This class transparently pre-caches computed results
 * that didn't invalidate when a change set is added or removed. If no change
 * sets exist in the output a cached result will be returned.
 */
public class ChangeSetCombiner {

	private static final Logger LOG = LoggerFactory.getLogger(ChangeSetCombiner.class);

	private static final Pattern TEST_LINE_END = Pattern.compile("\r\n?", Pattern.MULTILINE);
	private static final Pattern TEST_LINE_SEPARATOR = Pattern.compile("\\s+");

	private static final Map<String, Object> CONFIG_OPTION_FIELDS = new LinkedHashMap<>();

	private final Configuration configuration;
	private final JavaParser parser;
	private final SymbolSolverFactory solverFactory;
	private final MethodGroupRegistry symbolCache;
	private final ChangeSetRegistry dispatcher;
	private final Predicate<String> testFilter;

	/**
	 * Starts as UP_TO_DATE because the constructor has already built the tree. addChangeSet,
	 * removeChangeSet and combine move it between values.
	 */
	private ProcessState state = ProcessState.UP_TO_DATE;
	/**
	 * Holds change sets added since the last successful combine; they are applied in insertion
	 * order.
	 */
	private List<ChangeSet> pendingChangeSets = new LinkedList<>();
	/**
	 * Maps each test method to the change set that contributed it; the map is cleared and rebuilt
	 * when the state is INVALID.
	 */
	private Map<MethodIdentifier, ChangeSet> changeSetsByTest = new LinkedHashMap<>();
	private List<MethodIdentifier> testMethods = new ArrayList<>();
	/**
	 * Holds the sets already merged into compilationUnit; on invalidation they are queued ahead of
	 * the pending sets so the original order is kept.
	 */
	private List<ChangeSet> appliedChangeSets = new LinkedList<>();

	private String sourcePath;
	/**
	 * Reparsed on invalidation, so the constructor's transform never has to run again.
	 */
	private String transformedSource;
	private CompilationUnit compilationUnit;
	/**
	 * Each TestMerger supplier and action reads this reference when it runs, so they all see the
	 * current value rather than a value captured at creation.
	 */
	private AtomicReference<MethodGroup> contextRef = new AtomicReference<>();
	private List<String> warnings = new ArrayList<>();
	/**
	 * TestMerger adds entries through renames::put; nothing in this class clears it, so entries
	 * outlive rebuilds.
	 */
	private final Map<String, String> renames = new LinkedHashMap<>();

	/**
	 * Replaced on each invalidation so that it works on the freshly parsed tree.
	 */
	private TestMerger postProcessor;

	/**
	 * Builds the symbol solver factory from the configuration and importedTypes, then delegates to
	 * the next constructor.
	 */
	private ChangeSetCombiner(Configuration configuration, Map<Path, Path> importedTypes, String sourcePath,
							  Predicate<String> testFilter) {
		this(
			configuration, sourcePath, SymbolSolverFactory.create(configuration, importedTypes),
			testFilter
		);
	}
	
	@VisibleForTesting
	private ChangeSetCombiner(Configuration configuration, String sourcePath,
							  SymbolSolverFactory solverFactory, Predicate<String> testFilter) {
		// Falls back to the MethodGroupRegistry singleton and a fresh ChangeSetRegistry.
		this(configuration, sourcePath, solverFactory, MethodGroupRegistry.getInstance(), new ChangeSetRegistry(), testFilter);
	}

	@VisibleForTesting
	private ChangeSetCombiner(Configuration configuration, String sourcePath,
							  SymbolSolverFactory solverFactory, MethodGroupRegistry symbolCache,
							  ChangeSetRegistry dispatcher, Predicate<String> testFilter) {
		this.configuration = configuration;
		this.sourcePath = sourcePath;
		this.symbolCache = symbolCache;
		this.dispatcher = dispatcher;
		this.testFilter = testFilter;

		LOG.debug("Using Javaparser to combine tests");

		// Lexical preservation is switched on, which lets JavaParser print untouched code with its
		// original layout; the symbol resolver comes from the same factory the actions use.
		this.parser =
			new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21).setLexicalPreservationEnabled(true)
				.setSymbolResolver(solverFactory.createSymbolResolver()));

		ParseResult<CompilationUnit> result = parser.parse(sourcePath);
		CompilationUnit unit = null;
		if(result.isSuccessful()) {
			unit = result.getResult().get();
			// Numbers the first parse before the throwaway TestMerger sees it.
			indexAnnotationsAndMembers(unit);
		} else {
			// throwParseFailure throws unconditionally, so unit is non-null past this branch.
			throwParseFailure(result, sourcePath);
		}

		// This local TestMerger serves only the transformString call below. The field gets its own
		// instance bound to the reparsed tree.
		TestMerger postProcessor = TestMerger.create(
			unit, configuration, solverFactory.getTypeSolver(),
			() -> this.contextRef.get(),
			renames::put
		);

		String transformedUnitString =
			postProcessor.transformString(sourcePath);
		this.transformedSource = transformedUnitString;

		// Reparsing produces nodes that match the transformed text, and later invalidations start
		// again from that same text.
		ParseResult<CompilationUnit> transformedResult = parser.parse(transformedUnitString);
		if(transformedResult.isSuccessful()) {
			compilationUnit = transformedResult.getResult().get();
			indexAnnotationsAndMembers(this.compilationUnit);
		} else {
			throwParseFailure(transformedResult, sourcePath);
		}

		this.solverFactory = solverFactory;
		this.postProcessor = TestMerger.create(
			this.compilationUnit, configuration,
			solverFactory.getTypeSolver(),
			() -> this.contextRef.get(),
			renames::put
		);
	}

	/**
	 * Records every parser problem as an ERROR entry and then throws. With a null result the
	 * message names only the faulty test. The method never returns normally.
	 */
	public static void throwParseFailure(@Nullable ParseResult<?> result, String sourcePath) {
		CombinedJavaParsingMessage message = new CombinedJavaParsingMessage();
		if(result != null)
			result.getProblems().forEach(problem ->
				message.withProblem(CombinedJavaParsingMessage.Severity.ERROR, problem.getMessage()));
		throw new BaseException(message.withTestAtFault(sourcePath));
	}

	public static ChangeSetCombiner createCombiner(Configuration configuration,
												   Map<Path, Path> importedTypes,
												   String sourcePath,
												   Predicate<String> methodFilter) {
		return new ChangeSetCombiner(configuration, importedTypes, sourcePath, methodFilter);
	}

	/**
	 * Only the first top-level type is numbered; a unit without types is left untouched.
	 */
	private void indexAnnotationsAndMembers(CompilationUnit unit) {
		if(unit.getTypes().isEmpty())
			return;
		TypeDeclaration<?> type = unit.getType(0);
		assignMemberIndices(type.getAnnotations());
		assignMemberIndices(type.getMembers());
	}

	/**
	 * Gives each node a position by stepping from SourcePosition.ZERO: the first node gets
	 * ZERO.nextLine(), the second gets that value's nextLine(), and so on in list order. Any
	 * earlier value under DATA_KEY is overwritten.
	 */
	private static void assignMemberIndices(NodeList<? extends Node> list) {
		SourcePosition lineNumber = SourcePosition.ZERO;
		for(Node member: list) {
			lineNumber = lineNumber.nextLine();
			member.setData(SourcePosition.DATA_KEY, lineNumber);
		}
	}

	/**
	 * Update the output with current change set information. Caches result when
	 * no changesets are added, removed or applied to the previous result.
	 * 
	 * @return the combined output as a string.
	 */
	public final String combine()	{
		// Timers
		Timer totalTimer = new StopWatchTimer("processChangeSets");
		Timer initTimer = new StopWatchTimer("init");
		Timer revalidateTimer = new StopWatchTimer("revalidate");
		Timer interpretTimer = new StopWatchTimer("interpret");
		Timer finishTimer = new StopWatchTimer("finish");

		// Used only in the trace log.
		boolean invalidated = false;
		// These counts are taken before any processing, so the log reports the state on entry.
		int appliedCount = appliedChangeSets.size();
		int pendingCount = pendingChangeSets.size();

		totalTimer.resume();
		try {
			// When UP_TO_DATE, all work is skipped and the tree the current postProcessor already
			// holds is simply printed again.
			if (state != ProcessState.UP_TO_DATE) {
				initTimer.resume();
				if (state == ProcessState.INVALID) {
					// Parses the stored transformed text instead of the original source, which
					// skips the constructor's transform step.
					ParseResult<CompilationUnit> result = parser.parse(transformedSource);
					if(result.isSuccessful()) {
						compilationUnit = result.getResult().get();
						if(!compilationUnit.getTypes().isEmpty())
							indexAnnotationsAndMembers(compilationUnit);
					} else {
						throwParseFailure(result, sourcePath);
					}
				}
				initTimer.suspend();

				// INVALID means an applied change set was removed or an apply failed. The tree is
				// rebuilt from the source and every remaining change set is applied again.
				if (state == ProcessState.INVALID) {
					invalidated = true;
					revalidateTimer.resume();

					postProcessor = TestMerger.create(
						compilationUnit, configuration,
						solverFactory.getTypeSolver(),
						() -> this.contextRef.get(),
						renames::put
					);

					// Re-queue all applied change sets so they are applied again from scratch
					changeSetsByTest.clear();
					// Inserting at index 0 puts applied sets before pending ones: applied [A, B]
					// and pending [C] replay as A, B, C.
					pendingChangeSets.addAll(0, appliedChangeSets);
					appliedChangeSets.clear();
					testMethods.clear();

					revalidateTimer.suspend();
				}

				if(!pendingChangeSets.isEmpty()) {
					interpretTimer.resume();
					// Apply all Change Sets one by one, in order
					try {
					// clearEntries drops the actions from any earlier run, so a replayed set does
					// not collect duplicate entries.
					pendingChangeSets.forEach(changeSet -> {
						changeSet.clearEntries();
						changeSet.change.forEach(simpleChange -> {
							Optional methodGroupUnderTest = changeSet.methodGroupUnderTest;
							ChangeSetAction action;
							// The change's location picks the action type. Any location not listed
							// here, such as a test method, falls through to TestMethodStep.
							switch (simpleChange.location.getUnderlyingLocation()) {
								case CLASS: {
									action = new ClassAction(simpleChange);
									break;
								}
								case CLASS_ANNOTATION: {
									action = new ClassAnnotationAction(simpleChange);
									break;
								}
								case SUPERCLASS: {
									action = new SuperTypeMerger(simpleChange);
									break;
								}
								case FIELD: {
									action = new FieldAction(simpleChange);
									break;
								}
								case HELPER_METHOD: {
									action = new HelperMethodAction(
										simpleChange, solverFactory, contextRef,
										methodGroupUnderTest
									);
									break;
								}
								default:
									action = new TestMethodStep(
										simpleChange, solverFactory, contextRef,
										methodGroupUnderTest
									);
							}
							// Each action is parsed, then applied. Apply relies on the parsed node.
							action.parseInto(parser, postProcessor);
							changeSet.addEntry(action.apply(postProcessor));
						});

						// This check runs only when assertions are enabled; without them, a set
						// with no tests simply contributes nothing to the two collections below.
						assert changeSet.hasTestMethods(): "Change set must contain at least one test method";
						List<MethodIdentifier> changeSetTests = changeSet.getTestMethods();

						testMethods.addAll(changeSetTests);
						// A test method that is already mapped is reassigned to the later change
						// set.
						changeSetTests.forEach(method -> changeSetsByTest.put(method, changeSet));

						// Runs once per change set, after all of that set's actions have been
						// applied.
						postProcessor.initialize();
					});
					} catch (RuntimeException | Error e) {
						// Some actions may already have changed the tree, so any failure marks it
						// INVALID. The next combine then reparses and replays from the start.
						state = ProcessState.INVALID;
						throw e;
					}

					// Change sets move to applied only after all of them succeed. If an action
					// throws, they stay pending and state becomes INVALID, so the next call rebuilds.
					appliedChangeSets.addAll(pendingChangeSets);
					pendingChangeSets.clear();

					interpretTimer.suspend();
				}

				finishTimer.resume();

				assert postProcessor != null: "Can't call post processing when no processing is active";
				postProcessor.prepareOutput();
				// Set only after prepareOutput returns; if prepareOutput throws, the state is
				// unchanged and the next call repeats the work.
				state = ProcessState.UP_TO_DATE;

				finishTimer.suspend();
			}
		}
		finally {
			totalTimer.suspend();
			// The identity hash tells apart log lines from different combiners, and all times are
			// shown in milliseconds.
			LOG.trace("processChangeSets: combiner={}, took {}ms (init {}ms, revalidate {}ms, interpret {}ms, finish {}ms); {} applied and {} pending change sets{}",
				Integer.toHexString(System.identityHashCode(this)),
				TimeUnit.NANOSECONDS.toMillis(totalTimer.nanoTime()),
				TimeUnit.NANOSECONDS.toMillis(initTimer.nanoTime()),
				TimeUnit.NANOSECONDS.toMillis(revalidateTimer.nanoTime()),
				TimeUnit.NANOSECONDS.toMillis(interpretTimer.nanoTime()),
				TimeUnit.NANOSECONDS.toMillis(finishTimer.nanoTime()),
				appliedCount,
				pendingCount,
				invalidated? " (invalidated)": ""
			);
		}

		assert postProcessor != null: "No processing state available after processChangeSets";
		// Printing happens on every call, including when nothing was reprocessed.
		return postProcessor.print(postProcessor.createPrinterConfiguration());
	}

	/**
	 * Add a new changeset to be processed. Used to dynamically add or replace
	 * changesets in the tests.
	 * 
	 * @param changeSet
	 *            the changeset to be processed.
	 */
	public void addChangeSet(ChangeSet changeSet) {
		// downgrade never lowers the state, so an INVALID combiner stays INVALID.
		state = state.downgrade(ProcessState.CHANGE_SETS_ADDED);

		pendingChangeSets.add(changeSet);
		// Incomplete sets are queued but not registered with the dispatcher for removal.
		if(!changeSet.isIncomplete())
			dispatcher.register(changeSet, this::removeChangeSet);
	}

	/**
	 * Remove a changeset from the combiner.
	 * 
	 * @param changeSet
	 *            the changeset to be removed
	 */
	public boolean removeChangeSet(ChangeSet changeSet) {
		// A pending set can be dropped without touching the tree. If no pending sets remain and
		// the state is not INVALID, the state returns to UP_TO_DATE.
		boolean removed = pendingChangeSets.removeIf(changeSet::equals);
		if(removed && state != ProcessState.INVALID) {
			// If none of the change sets still need to be processed, we're up to date
			state = pendingChangeSets.isEmpty()? ProcessState.UP_TO_DATE: ProcessState.CHANGE_SETS_ADDED;
		}
		else if(!removed) {
			// An applied set cannot be taken out of the tree in place, so its removal forces a
			// full rebuild on the next combine.
			removed = appliedChangeSets.removeIf(changeSet::equals);
			if(removed) {
				LOG.trace("Removed applied change set, invalidating");
				state = ProcessState.INVALID;
			}
		}
		// The set is registered with addChangeSet whether or not it was found in either list.
		dispatcher.register(changeSet, this::addChangeSet);
		return removed;
	}

	/**
	 * Values are declared in order of how much work combine must do, and downgrade relies on that
	 * ordinal order.
	 */
	protected enum ProcessState {
		UP_TO_DATE, CHANGE_SETS_ADDED, INVALID;

		/**
		 * Returns the more severe of the two values: UP_TO_DATE.downgrade(CHANGE_SETS_ADDED) gives
		 * CHANGE_SETS_ADDED, while INVALID.downgrade(CHANGE_SETS_ADDED) stays INVALID.
		 */
		public final ProcessState downgrade(ProcessState next) {
			if(next == INVALID)
				LOG.trace("Invalidating via downgrade");
			if(compareTo(next) < 0)
				return next;
			return this;
		}
	}
}
