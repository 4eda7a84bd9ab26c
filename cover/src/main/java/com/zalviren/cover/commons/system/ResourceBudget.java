package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicInteger;

public class ResourceBudget {

  private final AtomicInteger budgetLeft;

  public ResourceBudget(int initialBudget) {
    this.budgetLeft = new AtomicInteger(initialBudget);
  }

  public static ResourceBudget resourceBudgetForTesting() {
    // Integer.MAX_VALUE makes the budget effectively unlimited.
    return new ResourceBudget(Integer.MAX_VALUE);
  }

  /**
   * Consume 1 unit from the budget.
   *
   * @throws OutOfResourceBudgetException when the budget has less than 1 remaining budget
   */
  public void consume() {
    consume(1);
  }

  /**
   * Consume specific amount from the budget.
   *
   * @param amount to subtract from the budget, at least 1.
   * @throws OutOfResourceBudgetException when the budget has less than {@code amount} remaining
   *     budget
   */
  public void consume(int amount) {
    // Once the balance is zero or below, it is pinned at -1 and every later call throws.
    // Overspending, e.g. 3 left and amount 5, stores -2 and throws.
    if (budgetLeft.updateAndGet(i -> i <= 0 ? -1 : i - amount) < 0) {
      throw new OutOfResourceBudgetException();
    }
  }

  /**
   * Consume up to {@code amount} from the budget.
   *
   * @return number of budget consumed.
   */
  public int consumeAtMost(int amount) {
    // Never takes more than what is left. For example, with 3 left and 5 requested, it consumes
    // and returns 3. A negative balance returns 0.
    while (true) {
      int current = budgetLeft.get();
      int consumed = Integer.min(amount, current);
      if (consumed < 0) {
        return 0;
      }
      if (budgetLeft.compareAndSet(current, current - consumed)) {
        return consumed;
      }
    }
  }

  /**
   * Get the remaining budget subject to concurrent changes to the instance.
   *
   * @return The value of the remaining budget at this moment or negative if the budget was already
   *     exhausted
   */
  public int remainingBudget() {
    return budgetLeft.get();
  }

  @Override
  public String toString() {
    return "{budget left: " + budgetLeft + "}";
  }
}
