/*
 * Exposes the org-move scenario built by StrategyApiServiceHelperTest to test classes in other
 * packages. scenario runs moveScenario once with a prefix and keeps the Moved result. The getters
 * return that result's org and HR BU ids, and entryHrbu passes straight through to the test's
 * static lookup of an entry's HR BU.
 */
package kd.hr.hrcs.bussiness.strategy;

/** The org-move scenario of {@link StrategyApiServiceHelperTest} for tests of other packages. */
public final class StrategyApiServiceHelperTestAccess {

    private final StrategyApiServiceHelperTest.Moved moved;

    private StrategyApiServiceHelperTestAccess(StrategyApiServiceHelperTest.Moved moved) {
        this.moved = moved;
    }

    public static StrategyApiServiceHelperTestAccess scenario(String prefix) {
        return new StrategyApiServiceHelperTestAccess(StrategyApiServiceHelperTest.moveScenario(prefix));
    }

    public long parent() {
        return moved.parent;
    }

    public long moved() {
        return moved.moved;
    }

    public long child() {
        return moved.child;
    }

    public long hrbuParent() {
        return moved.hrbuParent;
    }

    public long hrbuOld() {
        return moved.hrbuOld;
    }

    public long team() {
        return moved.team;
    }

    public long entryHrbu(String entity, long org) {
        return StrategyApiServiceHelperTest.entryHrbu(entity, org);
    }
}
