/*
 * Pipeline stage that scans the main code block for string literals naming an existing file under
 * the base directory. In front of each match it inserts a file literal, built by the environment's
 * code factory from the absolute path, and then redirects references from the matched literal to
 * the new one. Non-literal steps, non-string literals, strings shorter than two characters and
 * paths with no file on disk are left as they are.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.CodeFactories;
import com.zalviren.tir.CodeFactory;
import com.zalviren.tir.ProgramContext;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.type.Types;
import com.zalviren.tir.utils.CodeReferences;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** External file types are loaded into strings that have to be resolved in this pipeline stage */
public class ExternalFileLoader extends PipelineStage {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalFileLoader.class);

    /**
     * Directory against which string literal values are resolved as relative file paths.
     */
    private final String baseDir;

    public ExternalFileLoader(String baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public final void execute(TestDocument context) {
        // Resolve any resource loads
        ProgramContext program = context.tir;
        List<TypeReference> steps = program.getMainBlock().getCodes();
        // The size is re-read on each pass because insertions grow the list.
        for (int i = 0; i < steps.size(); ++i) {
            TypeReference typeRef = steps.get(i);

            Literal replacement = resolveFileCode(typeRef, program);

            if (replacement != null) {
                // Inserting at i pushes the original step to i+1. The extra increment plus the
                // loop's ++i resumes at the step after it, so neither the new literal nor the
                // original is examined again.
                program.getMainBlock().getCodes().add(i, replacement);
                i++; // and increment once more, so loop moves forward
                // Finally, fix code references
                CodeBlock codes = program.getMainBlock();
                // References to the original string step within the main block are replaced by the
                // inserted literal.
                CodeReferences.replaceReferences(codes, typeRef, replacement);
            }
        }
    }

    @Nullable
    private Literal resolveFileCode(TypeReference step, ProgramContext program) {
        final Literal code;
        if (!(step instanceof Literal)) {
            return null;
        }
        Literal literal = (Literal) step;
        if (!literal.getType().equals(Types.STRING)) {
            return null;
        }

        String arg = (String) literal.getValue();
        // Null and one-character values are rejected before the file system is touched.
        if (arg == null || arg.length() < 2) { // one char for type and another for actual contents
            return null;
        }
        // The path is resolved against baseDir, so "data/in.json" with baseDir "res" names
        // res/data/in.json.
        File inputFile = new File(baseDir, arg);

        if (!inputFile.exists()) {
            return null;
        }
        step.describe();

        inputFile.getAbsolutePath();

        // The factory for the program's environment is cast to CodeFactory and builds the file
        // literal from the absolute path.
        code = ((CodeFactory) CodeFactories.forEnvironment(program.getEnvironment()))
                .createFileLiteral(inputFile.getAbsolutePath());
        return code;
    }
}
