package leica.disto.api.GeoMath;

import java.util.UUID;

/**
 * The base class for a class which should be identifiable.
 */
public abstract class IdentifiedObject {
	// gets/set the unique identifier
	private UUID _Id = UUID.randomUUID();

	// C'tor
	public IdentifiedObject() {
		// The identity is random per instance, so two separately built objects are never equal,
		// whatever their values.
		_Id = UUID.randomUUID();
	}

	// overrides Object.hashCode
	@Override
	public int hashCode() {
		return _Id.hashCode();
	}

	// overrides Object.equals
	@Override
	public boolean equals(Object anObject) {

		IdentifiedObject idoSecond = (anObject instanceof IdentifiedObject) ? (IdentifiedObject) anObject : null;

		if (idoSecond == null) {
			return false;
		} else {
			// This resolves to the IdentifiedObject overload, not back to this method.
			return equals(idoSecond);
		}
	}

	public boolean equals(IdentifiedObject other) {
		if (other == null) {
			return false;
		}

		// Equality rests on the id alone. A clone made through Object.clone shares the id and so
		// equals its source.
		return (_Id.equals(other._Id));
	}
}
