/**
 * Marks parameters as nullable and return values as possibly null by default in this package.
 */
@ReturnValuesAreCheckForNullByDefault
@ParametersAreNullableByDefault
package de.welvenor.processor.common.adapter;

import de.jalvimex.annotation.ReturnValuesAreCheckForNullByDefault;

import javax.annotation.ParametersAreNullableByDefault;
