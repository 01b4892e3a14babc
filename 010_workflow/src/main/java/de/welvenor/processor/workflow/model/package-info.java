/**
 * Sets package-wide defaults for the model: parameters may be null, callers must null-check return
 * values, and JAXB qualifies elements with the package's schema namespace.
 */
@ReturnValuesAreCheckForNullByDefault
@ParametersAreNullableByDefault
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://workflow.example/xsd/processor")
package de.welvenor.processor.workflow.model;

import de.jalvimex.annotation.ReturnValuesAreCheckForNullByDefault;

import javax.annotation.ParametersAreNullableByDefault;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
