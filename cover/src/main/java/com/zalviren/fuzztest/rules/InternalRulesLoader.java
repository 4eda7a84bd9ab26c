/*
 * Loads the built-in rule set on demand and caches it in a list that getRules returns. The
 * constructor creates two BaseException holders with empty messages and hands them to RuleParser,
 * which can record its parsing and loading problems in them. I/O and YAML errors are added to the
 * parsing message here as well. A failed load leaves the cached list empty, so the next getRules
 * call tries again.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.fuzztest.EncryptedResources;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.error.YAMLException;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;

/**
 * Class used to load internal rules for Fuzz Test
 * @see EncryptedResources
 */
public class InternalRulesLoader extends RuleContext {

    private BaseException parsingFailure;
    private BaseException loadingFailure;
    /**
     * Filled in place by getRules; the same list instance is returned to every caller.
     */
    private List<Rule> rules;
    private static final Logger logger = LoggerFactory.getLogger(InternalRulesLoader.class);

    public InternalRulesLoader(Path path, ClassLoaderTypes loaderProvider) {
        super(path, loaderProvider);
        this.parsingFailure = new BaseException(
                new DomainObjectRulesParsingMessage(new LinkedHashMap<>()));
        this.loadingFailure = new BaseException(
                new DomainObjectRulesLoadingMessage(new LinkedHashSet<>()));
        this.rules = new ArrayList<>();
    }

    private List<Rule> loadInternalRules() {
        // try-with-resources closes the stream whether parsing returns or throws.
        try (InputStream stream = EncryptedResources.openResource()) {
            assert stream != null : "Failed to load internal rules from resource.";
            // The reader decodes the resource as UTF-8. The parser gets the shared failure
            // holders, so its errors land in the same messages as the ones recorded below.
            return new RuleParser(
                    this.loaderProvider,
                    this.path,
                    this.parsingFailure,
                    this.loadingFailure)
                    .parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException | YAMLException exception) {
            new StringBuilder("Error loading internal rules ").append(exception.getMessage());
            // I/O and YAML failures are recorded under the key "internal-rules" with the exception
            // message, then rethrown as BaseException, which getRules catches.
            throw new BaseException(((DomainObjectRulesParsingMessage) this.parsingFailure
                    .getBaseMessage()).addParsingError("internal-rules", exception.getMessage()));
        }
    }

    public final List<Rule> getRules() {
        // An empty list means nothing has loaded yet, an earlier attempt failed, or it yielded no
        // rules. In each of these cases loading runs again.
        if (this.rules.isEmpty()) {
            try {
                List<Rule> loadedRules = this.rules;
                BiConsumer<Path, Integer> action = (path, priority) -> {};
                // addAll runs only after loadInternalRules returns, so a failure leaves the list
                // unchanged.
                loadedRules.addAll(this.loadInternalRules());
            } catch (BaseException ignore) {
                // the rule list stays empty when loading fails
            }
        }
        return this.rules;
    }
}
