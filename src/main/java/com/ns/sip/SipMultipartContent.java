/*
 * Represents a multipart/mixed SIP body as an array of parts, each either a single SipContent or
 * another nested multipart. One constructor builds it from a parsed NIST multipart body and keeps
 * that body's boundary; the other wraps the given parts and picks a new boundary. getBody
 * serialises the whole tree, and assign writes that text under the matching Content-Type.
 */
package com.ns.sip;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import gov.nist.javax.sip.header.ContentType;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.MultipartMimeContentImpl;
import javax.sip.PeerUnavailableException;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;

public class SipMultipartContent implements ISipContent {
  
  
  private static final String CONTENT_TYPE_MULTIPART = "multipart";
  private static final String CONTENT_SUBTYPE_MIXED = "mixed";

  
  private final String mBoundary;
  private final ISipContent[] mContents;
  
  
  public SipMultipartContent(final MultipartMimeContent mimeContent) {
    mBoundary = mimeContent.getContentTypeHeader().getParameter(MultipartMimeContentImpl.BOUNDARY);
    ArrayList<ISipContent> sipContentList = new ArrayList<ISipContent>();
    Iterator<Content> iter = mimeContent.getContents();
    
    while(iter.hasNext()) {
      Content item = iter.next();
      ContentType itemType = (ContentType)item.getContentTypeHeader();
      if(item.getContent() instanceof MultipartMimeContent) {
        // Nested multipart parts recurse and keep their own boundary, so the tree's depth follows
        // the parsed body.
        sipContentList.add(new SipMultipartContent((MultipartMimeContent)item.getContent()));
      } else {
        // Every other part's content is cast to String, so a part parsed into any other object
        // type throws ClassCastException.
        sipContentList.add(new SipContent(itemType.getMediaType(), itemType.getMediaSubType(), (String)item.getContent()));
      }
    }
    
    ISipContent[] contents = new ISipContent[mimeContent.getContentCount()];
    // If getContentCount is at least the list size, the presized array is filled; otherwise
    // toArray allocates one that fits.
    mContents = sipContentList.toArray(contents);
  }
  
  
  public SipMultipartContent(final ISipContent... contents) {
    mContents = contents;
    
    String boundary;
    
    // pick a random boundary that does not occur in any part body
    while (true) {
      // Null bodies are skipped in the check, and a collision only costs drawing another random
      // UUID.
      boundary = UUID.randomUUID().toString();

      boolean collision = false;
      for (ISipContent i : mContents) {
        String body = i.getBody();
        if (body != null && body.contains(boundary)) {
          collision = true;
          break;
        }
      }

      if (!collision) break;      
    }

    mBoundary = boundary;
  }


  @Override
  public void assign(Message message, final HeaderFactory headerFactory) throws PeerUnavailableException, ParseException {
    ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(CONTENT_TYPE_MULTIPART, CONTENT_SUBTYPE_MIXED);
    contentTypeHeader.setParameter("boundary", mBoundary);
    message.setContent(this.getBody(), contentTypeHeader);
  }


  @Override
  public String getMediaType() {
    return CONTENT_TYPE_MULTIPART;
  }


  @Override
  public String getMediaSubtype() {
    return CONTENT_SUBTYPE_MIXED;
  }


  @Override
  public String getBody() {
    StringBuilder result = new StringBuilder();
    
    for (ISipContent i : mContents) {
        // Each part is "--boundary", its Content-Type, a blank line, then the body; the closing
        // "--boundary--" follows the last part.
        result.append("--").append(mBoundary).append("\r\n")
                .append("Content-Type: ").append(i.getMediaType()).append("/").append(i.getMediaSubtype());
        if (i instanceof SipMultipartContent) {
          // A nested multipart must announce its own boundary so that a parser can split its body.
          result.append("; boundary=\"").append(((SipMultipartContent) i).mBoundary).append("\"");
        }
        // For two text/plain parts "a" and "b" with boundary B, the result is
        // "--B\r\nContent-Type: text/plain\r\n\r\na\r\n\r\n--B\r\n...b\r\n\r\n--B--\r\n".
        result.append("\r\n\r\n")
                .append(i.getBody()).append("\r\n\r\n");
    }
    result.append("--").append(mBoundary).append("--\r\n");
    
    return result.toString();
  }


  @Override
  public String getBodyForType(String mainType, String subType) {
    // Searches the parts in order and descends into nested ones, returning the first match, or
    // null when no part matches or there are no parts.
    String ret = null;
    for (ISipContent i : mContents) {
      if((ret = i.getBodyForType(mainType, subType)) != null) {
        break;
      }
    }
    return ret;
  }
  
}
