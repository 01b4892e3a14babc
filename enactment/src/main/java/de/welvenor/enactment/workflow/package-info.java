/**
 * The same non-null parameter default applies to this package, with CheckForNull exceptions.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package de.welvenor.enactment.workflow;

import de.jalvimex.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
