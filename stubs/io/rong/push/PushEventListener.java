// Plain stand-in for the push service client's listener, which no registry serves.
package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

public interface PushEventListener {
    void onPushConfigInitFinish(PushConfig.Builder builder);
}
