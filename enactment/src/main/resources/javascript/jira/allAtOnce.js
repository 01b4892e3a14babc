// Generated for all_at_once activators: reports the issue change that triggered it.
enactmentLog('all_at_once activator triggered');
