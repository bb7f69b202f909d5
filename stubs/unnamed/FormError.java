// Stand-in for the consent SDK's error.
package unnamed;

public class FormError {
}
