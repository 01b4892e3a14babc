// Shared by the generated Jira scripts: writes one line to the script log, where the host offers one.
function enactmentLog(message) {
    if (typeof log !== 'undefined') {
        log.info(message);
    }
}
