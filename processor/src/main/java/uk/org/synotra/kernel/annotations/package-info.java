/**
 * Annotations here drive KernelProcessor, which writes the Kernel.xml bean descriptor.
 */
@PublicAPI
package uk.org.synotra.kernel.annotations;

import uk.org.synotra.annotations.PublicAPI;
