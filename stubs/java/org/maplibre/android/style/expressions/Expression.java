// Stand-in for MapLibre's Expression: keeps the operator and its arguments and prints them as style JSON.
package org.maplibre.android.style.expressions;

import org.json.JSONArray;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) { return new Expression("literal", value); }
    public static Expression get(String key) { return new Expression("get", key); }
    public static Expression eq(Expression a, Object b) { return new Expression("==", a, b); }
    public static Expression color(int argb) { return new Expression("to-color", String.format("#%08X", argb)); }
    public static Expression switchCase(Expression... input) { return new Expression("case", (Object[]) input); }
    public static Expression product(Expression... input) { return new Expression("*", (Object[]) input); }

    /** The expression as a style-spec JSON array. */
    public Object[] toArray() {
        if ("literal".equals(operator)) return new Object[]{operator, arguments[0]};
        Object[] out = new Object[arguments.length + 1];
        out[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            Object a = arguments[i];
            out[i + 1] = a instanceof Expression ? ((Expression) a).toJson() : a;
        }
        return out;
    }

    private JSONArray toJson() {
        JSONArray a = new JSONArray();
        for (Object o : toArray()) a.put(o);
        return a;
    }

    @Override public String toString() { return toJson().toString(); }
}
