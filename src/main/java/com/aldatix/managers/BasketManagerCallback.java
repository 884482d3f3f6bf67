/*
 * Two-method callback: success with an optional message, or failure with an error marked non-null.
 */
package com.aldatix.managers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasketManagerCallback  {
    void onSuccess(@Nullable String message);
    void onError(@NotNull BasketManager.Error error);
}
