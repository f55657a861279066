/*
 * Requests a single roadblock entry from the question service and reports its id, its URL and
 * whether both are usable. fetchQuestion starts the parse and returns the result object installed
 * by the constructor. startElement overwrites that object from each roadblock element, so when
 * several appear the last one wins.
 */
package android.support.v7;

import android.text.TextUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class QuestionParser extends ApiXmlParser {
   private static final String logTag = QuestionParser.class.getSimpleName();


   public QuestionParser() {
      setErrorInfo(new QuestionParser.XmlSponsorResult());
   }

   public QuestionParser.XmlSponsorResult getResult() {
      return (QuestionParser.XmlSponsorResult)super.getErrorInfo();
   }

   @Override
   protected void parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
      super.parseXml(xml);
   }

   public QuestionParser.XmlSponsorResult fetchQuestion() {
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/GetQuestion.php"));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      if("roadblock".equals(localName)) {
         this.getResult().id = this.getLongAttribute(attributes, "id", 0L);
         this.getResult().url = attributes.getValue("url");
         QuestionParser.XmlSponsorResult result = this.getResult();
         boolean valid;
         // Valid needs both a nonzero id and a non-empty url: id="0" or a missing url leaves valid
         // false even when the other value is present.
         if(this.getResult().id != 0L && !TextUtils.isEmpty(this.getResult().url)) {
            valid = true;
         } else {
            valid = false;
         }

         result.valid = valid;
      }
   }

   public class XmlSponsorResult extends ApiXmlParser.ErrorInfo {

      /**
       * These defaults stand until a roadblock element arrives; without one the result stays
       * invalid.
       */
      public long id = 0L;
      public boolean valid = false;
      public String url = null;


   }
}
