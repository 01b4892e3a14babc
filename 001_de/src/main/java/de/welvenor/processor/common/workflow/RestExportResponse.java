/*
 * Converts an export status response to and from XML with JAXB under the root element response,
 * passing status and message to the parent class. One JAXBContext is built when the class loads
 * and is shared by the static helpers. convertToXmlString goes through write into a byte buffer
 * and decodes the result as UTF-8. read parses a stream with DTDs and external entities switched
 * off.
 */
package de.welvenor.processor.common.workflow;

import de.welvenor.processor.common.AbstractRestResponse;
import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestExportResponse extends AbstractRestResponse {

   private static final JAXBContext CONTEXT;

   static {
      try {
         // A JAXBContext is safe to share between threads, unlike marshallers and unmarshallers,
         // so read and write create a fresh one on each call.
         CONTEXT = JAXBContext.newInstance(RestExportResponse.class);
      } catch (final JAXBException e) {
         // The wrapped error makes class initialization fail, so every later use of this class
         // also fails.
         throw new RuntimeException("can not create JAXBContext", e);
      }
   }

   public static String convertToXmlString(final RestExportResponse response, final boolean format) throws JAXBException {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      write(response, output, format);
      // The decoding must match the jaxb.encoding set in write, or non-ASCII characters would be
      // garbled.
      return new String(output.toByteArray(), Constants.Charset.UTF_8);
   }

   public static RestExportResponse read(final InputStream input) throws JAXBException {
      final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
      // no DTDs and no external entities in incoming documents
      final XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      try {
         // The cast expects the document's root element to map to this class.
         return (RestExportResponse) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
      } catch (final XMLStreamException e) {
         // Stream parsing errors are wrapped so callers handle a single checked exception type.
         throw new JAXBException(e);
      }
   }

   public static void write(final RestExportResponse response, final OutputStream output, final boolean format)
            throws JAXBException {
      final Marshaller marshaller = CONTEXT.createMarshaller();
      marshaller.setProperty("jaxb.encoding", "UTF-8");
      marshaller.setProperty("jaxb.formatted.output", format);
      marshaller.marshal(response, output);
   }

   /**
    * jaxb-needs-it
    * 
    */
   public RestExportResponse() {

   }

   public RestExportResponse(final Status status) {
      super(status);
   }

   public RestExportResponse(final Status status, final String message) {
      super(status, message);
   }

}
