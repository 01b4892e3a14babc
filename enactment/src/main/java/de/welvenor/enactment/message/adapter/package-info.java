/**
 * Parameters in this package are nullable, and return values may be null, unless annotated
 * otherwise.
 */
@ReturnValuesAreCheckForNullByDefault
@ParametersAreNullableByDefault
package de.welvenor.enactment.message.adapter;

import de.jalvimex.annotation.ReturnValuesAreCheckForNullByDefault;

import javax.annotation.ParametersAreNullableByDefault;
