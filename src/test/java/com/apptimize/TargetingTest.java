/*
 * Tests how parsed targeting conditions evaluate against a ConfigSnapshot, and how operator names
 * map to ValueType. snapshot() sets up Apptimize, gives plan both a user value and a device-scoped
 * value, and builds the snapshot the rules are checked against.
 */
package com.apptimize;

import static org.junit.Assert.*;

import com.apptimize.example.ServiceHost;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * Runs before and after each test: stops the manager's work, clears statics and pending
     * settings, and registers ServiceHost again.
     */
    @Before
    @After
    public void reset() {
        if (Apptimize.testManager != null) {
            Apptimize.testManager.getExperimentManager().shutdown();
        }
        Apptimize.core = null;
        Apptimize.testManager = null;
        Apptimize.pendingSettings.clear();
        ServiceHost.register(RuntimeEnvironment.getApplication());
    }

    private ConfigSnapshot snapshot() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "target-key");
        Apptimize.setUserAttribute("plan", "gold");
        // The same attribute name is set in two scopes, so the snapshot holds both.
        Apptimize.testManager.setScopedAttribute(AttributeScope.DEVICE, "plan", "tin");
        return Apptimize.testManager.getExperimentManager().buildSnapshot();
    }

    @Test
    public void conditionsOfAConfigWithoutAKnownOperatorStayUnknown() throws Exception {
        ConfigSnapshot snap = snapshot();
        // Two empty condition objects parse into two rules with no known operator.
        JSONObject json = new JSONObject().put("", new JSONArray().put(new JSONObject()).put(new JSONObject()));
        List<Condition> rules = FilterSet.fromJson(json, Apptimize.core).getRules();
        assertEquals(2, rules.size());
        for (Condition rule : rules) {
            assertNull(rule.evaluate(snap));
        }
        // A null result counts as neither match: filterMatching drops both rules and
        // filterNonMatching keeps both, while toJsonArrayForTarget writes none.
        assertTrue(Condition.filterMatching(rules, snap).isEmpty());
        assertEquals(2, Condition.filterNonMatching(rules, snap).size());
        assertEquals(0, Condition.toJsonArrayForTarget(rules, snap).length());
    }

    @Test
    public void operatorsMapToTheirValueKinds() {
        // bogus and UNRECOGNIZED both map to INVALID through parseOperator, whereas
        // UNKNOWN_OPERATOR maps to PROVIDER.
        List<String> names = Arrays.asList("EQUALS", "LESS_OR_EQUAL", "IN", "NOT_IN", "INTERSECTS", "MAP_MATCHES",
                "NOT", "IS_DEFINED", "HAS_KEY", "UNKNOWN_OPERATOR", "bogus", "UNRECOGNIZED");
        List<ValueType> kinds = Arrays.asList(ValueType.VALUE, ValueType.VALUE, ValueType.LIST, ValueType.LIST,
                ValueType.SET, ValueType.MAP, ValueType.COMPOSITE, ValueType.COMPOSITE, ValueType.PROVIDER,
                ValueType.PROVIDER, ValueType.INVALID, ValueType.INVALID);
        for (int i = 0; i < names.size(); i++) {
            // The name is the assertion message, so a failure reports which operator mapped
            // wrongly.
            assertEquals(names.get(i), kinds.get(i), Condition.typeOf(Condition.parseOperator(names.get(i))));
        }
        assertEquals(Operator.UNRECOGNIZED, Operator.fromString("UNRECOGNIZED"));
    }
}
