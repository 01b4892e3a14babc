/**
 * Makes parameters and return values in this package non-null unless marked otherwise.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package de.welvenor.enactment.message.statistic;

import de.jalvimex.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
