/**
 * Makes parameters and return values in this package non-null by default.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package de.welvenor.enactment.system;

import de.jalvimex.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
