package de.welvenor.enactment.stubs;

import de.welvenor.enactment.executor.ActivationExecutor;
import de.welvenor.enactment.executor.ActivationExecutor.ActivationConfig;
import de.welvenor.enactment.executor.ScriptExecutor;
import de.welvenor.enactment.executor.StatisticStore;
import de.welvenor.enactment.executor.filter.Filter;
import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.activation.ActivationResultDetail;
import de.welvenor.enactment.message.activation.ActivationStatus;
import de.welvenor.enactment.message.activation.RestActivationRequest;
import de.welvenor.enactment.message.activation.RestActivationResponse;
import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.message.scripting.LogEntry;
import de.welvenor.enactment.message.scripting.LogEntry.LogLevel;
import de.welvenor.enactment.message.scripting.RestScriptingRequest;
import de.welvenor.enactment.message.scripting.RestScriptingResponse;
import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.message.statistic.RestStatisticRequest;
import de.welvenor.enactment.message.statistic.RestStatisticResponse;
import de.welvenor.enactment.message.statistic.StatisticPeriod;
import de.welvenor.enactment.message.workflow.RestExportResponse;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host side that the Jira and RTC stand-ins share (the real hosts are outside this project):
 * keeps in memory the workflow last exported to each project, replaces the code of its scripts, runs
 * its activators with the library's own ActivationExecutor, and answers the users recorded per month.
 * Script code is recorded, never evaluated.
 */
public class WorkflowHost implements StatisticStore {

  private record Kept(String version, Workflow workflow) {
  }

  private record Usage(Date time, String user) {
  }

  /** the stand-in is built when it starts */
  private final Date started = new Date();

  private final Map<String, Kept> workflows = new ConcurrentHashMap<>();

  private final List<Usage> usages = new CopyOnWriteArrayList<>();

  private final ActivationExecutor<RestActivationRequest, RestActivationResponse> executor = new ActivationExecutor<>(this::manager, this);

  public RestInfoResponse info() {
    final RestInfoResponse response = new RestInfoResponse();
    response.setPluginVersion("stand-in for workflow " + Workflow.VERSION + "." + Workflow.MINOR_VERSION);
    response.setBuildDate(started);
    response.initJavaProperties();
    return response;
  }

  /** reports the scripts received, one log entry each */
  public RestScriptingResponse execute(final RestScriptingRequest request) {
    final RestScriptingResponse response = new RestScriptingResponse();
    response.setEvaluationId(UUID.randomUUID());
    response.setStartTime(new Date());
    final List<LogEntry> logEntries = new ArrayList<>();
    for (final Script script : request.getScripts()) {
      logEntries.add(new LogEntry(LogLevel.INFO, "received " + script.getType() + " " + script.getName()));
    }
    response.setLogEntries(logEntries);
    response.setDuration(0);
    return response;
  }

  /** keeps the workflow for the project, replacing the one kept before */
  public RestExportResponse export(final String project, final String version, final Workflow workflow) {
    workflows.put(project, new Kept(version, workflow));
    final int processes = processes(workflow).size();
    return new RestExportResponse(Status.OK, "kept workflow " + version + " with " + processes + " process(es) for " + project);
  }

  /**
   * @return the number of scripts named so whose code was replaced
   * @throws NoSuchElementException
   *           when no workflow was exported to the project
   */
  public int replaceScripts(final String project, final String scriptName, final String code) {
    final Kept kept = workflows.get(project);
    if (kept == null) {
      throw new NoSuchElementException("no workflow exported to " + project);
    }
    int count = 0;
    for (final WorkflowProcess process : processes(kept.workflow())) {
      for (final WorkflowElement script : process.getEnactmentElementsByType(EnactmentType.SCRIPT)) {
        if (scriptName.equals(script.getName())) {
          script.setScriptContent(code);
          count++;
        }
      }
    }
    return count;
  }

  /** runs the scripts of the activator on the workflow kept for the project; the result per script */
  public RestActivationResponse activate(final String project, final RestActivationRequest request) {
    final ActivationQuery query = new ActivationQuery(request.getElementId(), request.getActivatorId(), request.getUsername(), request.getTitle());
    final RestActivationResponse response = executor.execute(new ActivationConfig<RestActivationRequest, RestActivationResponse>() {
      public RestActivationRequest getElement() {
        return request;
      }

      public ScriptExecutor<RestActivationRequest, ActivationInstance, RestActivationResponse> getScriptExecutor() {
        return WorkflowHost.this::run;
      }

      public Iterable<Filter<Script>> getScriptFilters() {
        return Collections.emptyList();
      }

      public String getUserIdentifier() {
        return request.getUsername();
      }

      public String getWorkflowIdentifier() {
        return project;
      }
    }, query);
    if (response == null) { // the executor skips activators without scripts
      final RestActivationResponse skipped = new RestActivationResponse();
      skipped.setActivationStatus(ActivationStatus.WARNINGS);
      skipped.setSummary(new ActivationResultDetail(ActivationStatus.WARNINGS, "no script to run for " + request.getTitle()));
      return skipped;
    }
    return response;
  }

  /** the WorkflowManagerLoader: the workflow kept for the project, or null */
  private WorkflowManager manager(final String project) {
    final Kept kept = workflows.get(project);
    return kept == null ? null : new WorkflowManager(kept.workflow());
  }

  /** records the scripts it is handed, libraries first, as the result of the activation */
  private RestActivationResponse run(final UUID evaluationId, final ActivationInstance instance, final RestActivationRequest request,
                                     final Collection<Script> scripts) {
    final RestActivationResponse response = new RestActivationResponse();
    response.setActivationStatus(ActivationStatus.SUCCESS);
    response.setSummary(new ActivationResultDetail(ActivationStatus.SUCCESS, "ran " + scripts.size() + " script(s) of "
        + instance.getActivator().getName() + " on " + instance.getEnactedProcessElement().getName() + " for " + instance.getTitle()));
    for (final Script script : scripts) {
      response.getPartialResults().add(new ActivationResultDetail(ActivationStatus.SUCCESS, script.getType() + " " + script.getName() + ": "
          + script.getCode()));
    }
    return response;
  }

  @Override
  public void registerUsage(final String user) {
    usages.add(new Usage(new Date(), user));
  }

  /** the users recorded between start and end, per month */
  public RestStatisticResponse statistic(final RestStatisticRequest request) {
    final SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
    final Map<String, StatisticPeriod> periods = new TreeMap<>();
    for (final Usage usage : usages) {
      if (!usage.time().before(request.getStart()) && !usage.time().after(request.getEnd())) {
        periods.computeIfAbsent(month.format(usage.time()), key -> {
          final StatisticPeriod period = new StatisticPeriod();
          period.setKey(key);
          period.setUsers(new TreeSet<>());
          return period;
        }).getUsers().add(usage.user());
      }
    }
    final RestStatisticResponse response = new RestStatisticResponse();
    response.setPeriods(new ArrayList<>(periods.values()));
    return response;
  }

  /** the converter leaves the processes unset when there are none */
  private static Set<WorkflowProcess> processes(final Workflow workflow) {
    return Objects.requireNonNullElse(workflow.getProcesses(), Collections.emptySet());
  }
}
