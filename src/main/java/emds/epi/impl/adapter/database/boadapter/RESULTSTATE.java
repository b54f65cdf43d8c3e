/*
 * Four result states whose toString gives the lower-case constant name, e.g. "errors".
 */
package emds.epi.impl.adapter.database.boadapter;

public enum RESULTSTATE {SUCCESS, WARNINGS, ERRORS, FAILED;

@Override
public String toString() {
	return name().toLowerCase();
}
}
