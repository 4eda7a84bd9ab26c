package com.zalviren.cover.agent.defender;

/** Tag interface for policies */
public interface Policy {

}
