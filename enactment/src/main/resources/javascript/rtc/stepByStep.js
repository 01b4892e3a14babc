// Generated for step_by_step activators: reports the work item change that triggered it.
if (typeof log !== 'undefined') {
    log.info('step_by_step activator triggered');
}
