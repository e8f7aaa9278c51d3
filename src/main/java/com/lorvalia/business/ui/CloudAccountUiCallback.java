/*
 * Receives click and long-click events for one account; the list fragment passes an instance to
 * CloudAccountAdapter.
 */
package com.lorvalia.business.ui;

import com.lorvalia.business.model.CloudAccount;

/**
 * 将此接口用作UI事件的回调
 */
public interface CloudAccountUiCallback
{
    boolean onLongClick(CloudAccount account);
    void onClick(CloudAccount account);

}
