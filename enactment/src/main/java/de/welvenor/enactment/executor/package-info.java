/**
 * Parameters and return values here default to non-null unless annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package de.welvenor.enactment.executor;

import de.jalvimex.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
