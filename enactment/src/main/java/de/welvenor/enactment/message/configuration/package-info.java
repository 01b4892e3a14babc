/**
 * Parameters and return values in this package are non-null unless annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package de.welvenor.enactment.message.configuration;

import de.jalvimex.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
