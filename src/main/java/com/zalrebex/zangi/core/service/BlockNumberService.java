package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

/**
 * The numbers the user has blocked, kept in step with the service's block list.
 */
public interface BlockNumberService extends BaseService {

    void addNumbers(List<String> numbers, String zipCode);

    void removeNumbers(List<String> numbers, String zipCode);

    ZangiBlockNumber getBlockedNumber(String id);
}
