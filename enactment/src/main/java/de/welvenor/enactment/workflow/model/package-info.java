/**
 * Sets the XML namespace with qualified elements for this package, and makes parameters nullable
 * and return values check-for-null by default.
 */
@ReturnValuesAreCheckForNullByDefault
@ParametersAreNullableByDefault
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://stages.methdopark.de/xsd/processor")
package de.welvenor.enactment.workflow.model;

import de.jalvimex.annotation.ReturnValuesAreCheckForNullByDefault;

import javax.annotation.ParametersAreNullableByDefault;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
