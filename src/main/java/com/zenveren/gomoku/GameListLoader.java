/*
 * Fetches one page of games from DynamoDB on a loader background thread. It scans an index of
 * game_table, up to 100 items per request, and can keep only games whose host name or title
 * contains a keyword. Each run returns the page's items along with the key to start the next page
 * from. The caller passes that key back through the three-argument constructor to continue, or
 * uses the two-argument one for the first page.
 */
package com.zenveren.gomoku;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GameListLoader extends AsyncTaskLoader{
    private String keyword;
    private HashMap<String,AttributeValue> startKey;
    /**
     * Result of one scan: the page's items, the key for the next page, and the keyword that
     * produced them.
     */
    class ScanResultData{
        HashMap<String,AttributeValue> lastKey;
        List<Map<String, AttributeValue>> items;
        String keyword;
    }
    GameListLoader(Context context, String keyword){
        super(context);
        this.keyword = keyword;
        startKey = null;
    }
    GameListLoader(Context context, String keyword, HashMap<String,AttributeValue> lastKey){
        super(context);
        this.keyword = keyword;
        startKey = lastKey;
    }

    @Override
    public ScanResultData loadInBackground() {
        return scanGames();
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a fresh scan; no earlier result is cached to deliver instead.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public ScanResultData scanGames(){
        ScanResultData result = new ScanResultData();
        AWSCredentialsProvider provider = IdentityManager.getDefaultIdentityManager().getCredentialsProvider();
        AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(provider);
        dynamoDBClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

        // DynamoDB applies the limit before the filter, so a keyword page can hold fewer than 100
        // items, or none.
        ScanRequest scanRequest = new ScanRequest()
                .withTableName("game_table")
                .withIndexName("create_sub_2tn-host_id-index")
                .withLimit(100);
        if(startKey!=null)
            scanRequest.withExclusiveStartKey(startKey);

        // With no keyword, the scan returns every item it reads.
        if(keyword!=null){
            Map<String, AttributeValue> eav = new HashMap<>();
            eav.put(":keyword", new AttributeValue().withS(keyword));
            scanRequest
                    .withFilterExpression("contains(host_name,:keyword) OR contains(title,:keyword)")
                    .withExpressionAttributeValues(eav);
        }

        ScanResult scanResult = dynamoDBClient.scan(scanRequest);
        result.items =  scanResult.getItems();

        // The last returned item becomes the start key of the next page; a page with no match
        // goes on after the last row it scanned.
        if(scanResult.getCount()>0) {
            // Only create_sub_2tn and host_id are copied; the next request resumes after the item
            // they identify.
            Map<String, AttributeValue> lastItem = scanResult.getItems().get(scanResult.getCount() - 1);
            result.lastKey = new HashMap<>();
            result.lastKey.put("create_sub_2tn", lastItem.get("create_sub_2tn"));
            result.lastKey.put("host_id", lastItem.get("host_id"));
        }else{
            // When the scan reports no further key, the key it started from is handed back.
            result.lastKey = scanResult.getLastEvaluatedKey() != null
                    ? new HashMap<>(scanResult.getLastEvaluatedKey()) : startKey;
        }
        result.keyword = keyword;
        return result;
    }
}
