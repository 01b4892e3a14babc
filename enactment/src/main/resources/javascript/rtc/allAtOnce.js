// Generated for all_at_once activators: reports the work item change that triggered it.
if (typeof log !== 'undefined') {
    log.info('all_at_once activator triggered');
}
