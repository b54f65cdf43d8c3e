// Stand-in for the platform's emds.util.type.Parameter: a declared parameter of a channel's
// interface (name, type, usage, whether it is required, description).
package emds.util.type;

public class Parameter {

	public enum UsagePattern {
		INPUT, OUTPUT, IN_OUT
	}

	private String name;
	private BaseType type;
	private UsagePattern usagePattern;
	private boolean required;
	private String description;

	public Parameter(String name, BaseType type, UsagePattern usagePattern) {
		this(name, type, usagePattern, false, null);
	}

	public Parameter(String name, BaseType type, UsagePattern usagePattern, boolean required, String description) {
		this.name = name;
		this.type = type;
		this.usagePattern = usagePattern;
		this.required = required;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public BaseType getType() {
		return type;
	}

	public UsagePattern getUsagePattern() {
		return usagePattern;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name + ":" + (type != null ? type.getTypename() : "?") + " " + usagePattern;
	}
}
