/*
 * Accessors for a message's read flag, key, text and date, all nullable wrapper types.
 */
package com.ralsaren.database.util;

import java.util.Date;

public interface IMessage {
    public Boolean getRead();

    public void setRead(Boolean read);

    public Long getId();

    public void setId(Long id);

    public String getText();

    void setText(String text);

    public Date getDate();

    public void setDate(Date date);
}
