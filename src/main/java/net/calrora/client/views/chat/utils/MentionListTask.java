/*
 * Builds, as a JavaFX Task, the list of contacts that can be offered as chat mentions. It reads
 * the shared contact stream from ClientSingleton, drops duplicates and unsuitable entries, then
 * keeps only those whose string form starts with the typed prefix. When no client connector is
 * present, the result is an empty list.
 */
package net.calrora.client.views.chat.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

public class MentionListTask extends Task<List<ContactInfo>>{
    /**
     * The typed text to match; null or empty turns off the prefix filter, so every eligible
     * contact is returned.
     */
    private final String prefix;

    public MentionListTask(String prefix){
        this.prefix = prefix;
    }
    
    @Override
    protected List<ContactInfo> call() throws Exception {
        // Filled inside the lambda, so it stays empty when the connector Optional is empty.
        ArrayList<ContactInfo> contactsList = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Stream<ContactInfo> stream = ClientSingleton.getInstance().getContactInfoStream();
            
            System.currentTimeMillis();
            
            stream = stream.distinct().filter((ContactInfo contactInfo) -> 
                            !contactInfo.isFeature() &&
                            !contactInfo.isSlot() &&
                            contactInfo.getStatus() != 0 &&
                            (contactInfo.isUser() || contactInfo.isPhone()) &&
                            contactInfo.getName() != null &&
                            !contactInfo.getName().isEmpty() &&
                            contactInfo.toString() != null &&
                            !contactInfo.toString().isEmpty() &&
                            contactInfo.getStatus() != 3 &&
                            !"".equals(contactInfo.getName()) && 
                            contactInfo.getGlobalId() != null);
            
            // The match is case-sensitive and uses toString, not getName; prefix "Jo" keeps a
            // contact whose toString is "John" but not one whose toString is "john".
            if(prefix != null && !prefix.isEmpty()){
                stream = stream.filter((ContactInfo contactInfo) -> 
                          (contactInfo.toString().startsWith(prefix)));
            }
            contactsList.addAll(stream.collect(Collectors.toList()));
            
        });
        return contactsList;
        
        
    }
    
}
