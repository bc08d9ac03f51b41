package telnolor.licence;

import java.util.Map;
import java.util.Optional;

import telnolor.xml.Element;

/**
 * Stand-in for the host server's base of a component's licence callback, which the host's licence
 * updater calls for the component's report and for its own check of a licence.
 */
public abstract class LicenceCheckerUpdateCallbackImpl {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	public Element getComponentAdditionalData() {
		return new Element(componentName, null);
	}

	public abstract boolean additionalValidation(Licence lic);

	public abstract String getMissingLicenseWarning();

	public abstract Optional<Map<String, String>> getServerVerifiableMetrics();
}
