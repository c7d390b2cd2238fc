# Stand-in for Agent.exe, Battle.net's update agent (the build puts this text behind an x64 PE
# header). The launcher stand-in does the agent's work itself, so the agent has nothing to do.
exit 0
