/*
 * Creates MixpanelBackend senders that post to the host plus /track, /engage and /groups, building
 * the API client on the first call and reusing it afterwards.
 */
package com.zalviren.cover.analytics.mixpanel;

import com.zalviren.cover.analytics.reporting.EventSender;
import com.zalviren.cover.analytics.reporting.SenderFactory;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;

/** Factory for a MixpanelBackend. Reuses a single MixpanelAPI instance. */
public final class MixpanelBackendFactory implements SenderFactory
{
    /**
     * Later calls keep the client built for the first host, whatever host they pass.
     */
    private MixpanelAPI api;

    @Override
    public final EventSender create(String host, String distinctId, String projectToken)
    {
        if (api == null)
        {
            api = new MixpanelAPI(host + "/track", host + "/engage", host + "/groups");
        }

        return new MixpanelBackend(api, new MessageBuilder(projectToken), distinctId);
    }
}
