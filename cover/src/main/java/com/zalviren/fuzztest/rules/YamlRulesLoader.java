package com.zalviren.fuzztest.rules;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.error.YAMLException;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;

/***
 * Loads all rules contained in {@code DiffblueRules.yaml} and
 * {@code DiffblueRules.yml} files and makes a list.
 */
public final class YamlRulesLoader extends RuleContext {
    private static final Path yamlRulesPath = Paths.get("DiffblueRules.yaml");
    private static final Path ymlRulesPath = Paths.get("DiffblueRules.yml");

    /**
     * These collectors are shared across all files and all calls, so errors accumulate.
     */
    private final BaseException parsingErrors =
            new BaseException(new DomainObjectRulesParsingMessage(new LinkedHashMap<>()));
    private final BaseException loadingErrors =
            new BaseException(new DomainObjectRulesLoadingMessage(new LinkedHashSet<>()));
    private final List<Rule> rules = new ArrayList<>();

    /***
     * Creates the rules loader.
     * @param directory the directory where the {@code DiffblueRules.yaml} should be read from,
     *                  together with its parent directories
     * @param loaderProvider provides a class loader
     */
    public YamlRulesLoader(Path directory, ClassLoaderTypes loaderProvider) {
        super(directory, loaderProvider);
    }

    /***
     * Finds the rules in `DiffblueRules.yaml` and `DiffblueRules.yml` files
     * in the directory or its parent directories.
     *
     * @param monitor receives each loaded file and the number of rules read from it
     * @throws BaseException in case parsing errors were collected
     */
    public final List<Rule> loadRules(BiConsumer<Path, Integer> monitor) {
        List<Rule> list = new ArrayList<>();
        // Build the list with rules in order from the directory up to its parents.
        Path dir = path;
        // The nearest directory comes first and ".yaml" before ".yml" within a directory. The walk
        // continues up to the filesystem root.
        while (dir != null) {
            list.addAll(loadFile(dir.resolve(yamlRulesPath).toAbsolutePath(), monitor));
            list.addAll(loadFile(dir.resolve(ymlRulesPath).toAbsolutePath(), monitor));
            dir = dir.getParent();
        }
        // Parsing errors are thrown only after every file is tried, so one bad file does not hide
        // errors in others. Loading errors alone never cause a throw here.
        if (((DomainObjectRulesParsingMessage) parsingErrors.getBaseMessage()).containsErrors()) {
            throw parsingErrors;
        }
        return list;
    }

    private List<Rule> loadFile(Path file, BiConsumer<Path, Integer> monitor) {
        // A missing file, or a directory with that name, gives an empty list and the monitor is
        // not called.
        if (Files.isRegularFile(file)) {
            RuleParser parser = new RuleParser(loaderProvider, path, file, parsingErrors, loadingErrors);
            try (Reader reader = Files.newBufferedReader(file)){
                List<Rule> subRules = parser.parse(reader);
                monitor.accept(file, subRules.size());
                return subRules;
            } catch (BaseException exception) {
                if (BaseException.messageInstanceOf(exception, new Class[]{DomainObjectRulesParsingMessage.class})) {
                    ((DomainObjectRulesParsingMessage) parsingErrors.getBaseMessage()).addParsingError(
                            (DomainObjectRulesParsingMessage) exception.getBaseMessage()
                    );
                }
                if (BaseException.messageInstanceOf(exception, new Class[]{DomainObjectRulesLoadingMessage.class})) {
                    ((DomainObjectRulesLoadingMessage) loadingErrors.getBaseMessage()).addLoadingError(
                            (DomainObjectRulesLoadingMessage) exception.getBaseMessage()
                    );
                }
            } catch (IOException | YAMLException exception) {
                ((DomainObjectRulesParsingMessage) parsingErrors
                        .getBaseMessage())
                        .addParsingError(file.toString(), exception.getMessage());
            }
        }
        return Collections.emptyList();
    }

    public final List<Rule> getRules() {
        // We can get called multiple times
        // That's why we check if rules were already loaded and reuse the list of rules
        // in case the method is called more than once
        if (rules.isEmpty()) {
            try {
              // The no-op monitor discards per-file counts.
              rules.addAll(loadRules((path, count) -> {}));
            } catch (BaseException loadEx) {
              /* Errors are collected in this.parsingErrors and
               * are retrievable through this.getErrors() */
            }
        }
        return rules;
    }

    public final BaseException getErrors() {
        // A load is triggered here if none has filled the list; a thrown parsing exception is
        // returned directly.
        if (rules.isEmpty()) {
            try {
                rules.addAll(loadRules((path, count) -> {}));
            } catch (BaseException loadEx) {
                return loadEx;
            }
        }
        // Parsing errors take precedence. Otherwise loadingErrors is returned even when it holds
        // no entries.
        return ((DomainObjectRulesParsingMessage) parsingErrors.getBaseMessage()).containsErrors()
                ? parsingErrors : loadingErrors;
    }
}
