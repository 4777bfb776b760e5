/**
 * Marks the in-memory naming package with the PublicAPI annotation.
 */
@PublicAPI
package uk.org.synotra.kernel.naming;

import uk.org.synotra.annotations.PublicAPI;
