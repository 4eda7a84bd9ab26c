package com.zalviren.tir2jdt;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.ir.assertion.AssertRelatedStatement;
import com.zalviren.tir.ir.assertion.AssertStatement;
import com.zalviren.tir.ir.statement.Statement;
import com.zalviren.tir.utils.StatementUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies sets of {@link Statement}s with the same assert statement as origin and moves them
 * so that they are always one after another.
 */
public final class DeltaReorderer {

  /**
   * For each AssertStatement, later statements that name it as origin (by identity) are gathered
   * into one consecutive run. The scan stops at the first statement that depends on the assert.
   * The list returned by getStatements is edited in place.
   */
  public final void reorderDeltas(final TestCase test) {
    int currentIndex = 0;

    while (currentIndex < test.getBody().getStatements().size()) {
      // Re-read on every pass because earlier passes may have moved elements.
      List<Statement> deltas = test.getBody().getStatements();
      Boolean foundDelta = false;
      Statement currentDelta = deltas.get(currentIndex);
      if (currentDelta instanceof AssertStatement) {
        List<Integer> deltaPositions = new ArrayList<>();
        deltaPositions.add(currentIndex);
        // Look ahead to see if any AssertStatement-related delta has the same origin as the
        // current one
        for (int lookIndex = currentIndex + 1; lookIndex < deltas.size(); lookIndex++) {
          Statement lookDelta = deltas.get(lookIndex);
          if (lookDelta instanceof AssertRelatedStatement
              && ((AssertRelatedStatement) lookDelta).getOrigin() == currentDelta) {
            deltaPositions.add(lookIndex);
          } else if (StatementUtils.isDependent(lookDelta, currentDelta)) {
            break;
          }
        }

        // Only groups of more than one delta need to be reordered
        if (deltaPositions.size() > 1) {
          // Check if the affected deltas are already perfectly consecutive
          boolean alreadyConsecutive = true;
          for (int i = 0; i < deltaPositions.size() - 1; i++) {
            if (deltaPositions.get(i) + 1 != deltaPositions.get(i + 1)) {
              alreadyConsecutive = false;
              break;
            }
          }

          // Move all found deltas so that they are consecutive, starting from the last one to
          // its previous until reaching the assert delta
          if (!alreadyConsecutive) {
            // The group collects at the last found position. Example: positions [2,5,7]. Remove
            // index 5 and insert it at 6, then remove index 2 and insert it at 5, giving the run
            // at 5,6,7. Each removal shifts the later slots down by one, which is why the insert
            // goes at deltasToReorder - 1.
            int deltasToReorder = deltaPositions.get(deltaPositions.size() - 1);
            int dpIdx = deltaPositions.size() - 2;
            for (; dpIdx >= 0 && deltasToReorder > 0; deltasToReorder--, dpIdx--) {
              deltas.add(deltasToReorder - 1, deltas.remove((int) deltaPositions.get(dpIdx)));
            }

            // Re-evaluate this index, because we just moved the assert away from it
            foundDelta = true;
          }
        }
      }
      // The statement that followed the assert now sits at this index. When the scan later reaches
      // the moved assert, its group is consecutive, so the loop terminates.
      if (foundDelta) {
        // Do not advance, so that the delta now at this index is checked as well
        currentIndex--;
      }
      // Look at the next delta
      currentIndex++;
    }
  }
}
