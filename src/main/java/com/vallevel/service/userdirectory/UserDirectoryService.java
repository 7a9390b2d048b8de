package com.vallevel.service.userdirectory;

/**
 * This class contains an information about a service
 */
public class UserDirectoryService {
    public String etag;
    
    public String status;
    
    public String type;
    
    public String uri;
    
    public String dataUri;
}
