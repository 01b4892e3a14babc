// Generated for step_by_step activators: reports the issue change that triggered it.
enactmentLog('step_by_step activator triggered');
