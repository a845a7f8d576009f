package classes;

final class NamedValue {
	public int value;
	public String label;
	
	public NamedValue(final String label, final int value) {
		this.label = label;
		this.value = value;
	}
}
