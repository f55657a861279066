/*
 * Declares the FAQ storage contract: FAQs are added, fetched, marked helpful and removed by
 * publish id, and can be listed per section, optionally narrowed by a tag filter.
 */
package com.helpshift.support.storage;

import com.helpshift.support.Faq;
import com.helpshift.support.FaqTagFilter;

import java.util.List;

public interface FaqDAO {

    void addFaq(Faq faq);

    Faq getFaq(String faqPublishId);

    List<Faq> getFaqsForSection(String sectionPublishId);

    List<Faq> getFaqsForSection(String sectionPublishId, FaqTagFilter tagFilter);

    List<Faq> getFilteredFaqs(List<Faq> faqs, FaqTagFilter tagFilter);

    List<Faq> getFaqsDataForSection(String sectionPublishId);

    int setIsHelpful(String faqPublishId, Boolean isHelpful);

    void removeFaq(String faqPublishId);

    List<String> getAllFaqPublishIds();
}
