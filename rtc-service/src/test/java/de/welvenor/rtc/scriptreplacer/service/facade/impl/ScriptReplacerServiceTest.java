/*
 * Exercises ScriptReplacerService.perform_POST without a servlet container. The post helpers feed
 * the body through a ServletInputStream over a byte array, answer request calls from a map through
 * a dynamic proxy, and capture the written body and the codes passed to sendError. The
 * IConfigService is registered with addService, through which the service reaches it. Tests check
 * status and count for a known and an unknown project area, and that an unparsable body gives a
 * 400 with an empty body.
 */
package de.welvenor.rtc.scriptreplacer.service.facade.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.enactment.message.scripting.RestScriptPatchingResponse;
import de.welvenor.rtc.core.exception.NotFoundException;
import de.welvenor.rtc.projectareaconfigurator.facade.common.IConfigService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ScriptReplacerServiceTest {

	@Test
	void answersReplacementCountAndProjectNotFound() throws Exception {
		// script name and code of the scripts in project area "sales"
		List<String[]> scripts = List.of(new String[] {"notify", "old"}, new String[] {"assign", "old"},
				new String[] {"notify", "old"});
		// Unknown areas throw NotFoundException; otherwise the code of each entry with the
		// requested name is overwritten in place and counted. List.of makes the list fixed, but
		// the arrays in it stay writable.
		IConfigService configService = (projectAreaName, request) -> {
			if (!"sales".equals(projectAreaName)) {
				throw new NotFoundException(projectAreaName);
			}
			int count = 0;
			for (String[] script : scripts) {
				if (script[0].equals(request.getScriptName())) {
					script[1] = request.getCode();
					count++;
				}
			}
			return count;
		};
		ScriptReplacerService service = new ScriptReplacerService();
		service.addService(IConfigService.class, configService);
		String body = RestScriptPatchingRequest.convertToXmlString(new RestScriptPatchingRequest("notify", "new"), false);

		// "notify" matches entries 0 and 2, so the count is 2 and the codes become new, old, new.
		RestScriptPatchingResponse response = post(service, "sales", body);
		assertEquals(Status.OK, response.getStatus());
		assertEquals(2, response.getCount());
		assertArrayEquals(new String[] {"new", "old", "new"}, scripts.stream().map(script -> script[1]).toArray());

		// Another area name makes the config service throw NotFoundException, which the service
		// answers as ALM_PROJECT_NOT_FOUND.
		assertEquals(Status.ALM_PROJECT_NOT_FOUND, post(service, "unknown", body).getStatus());
	}

	@Test
	void unreadableRequestIsABadRequest() throws Exception {
		ScriptReplacerService service = new ScriptReplacerService();
		// Answers 0 without looking at its arguments; the test does not expect it to be reached.
		service.addService(IConfigService.class, (projectAreaName, request) -> 0);
		List<Integer> errors = new ArrayList<>();

		// "not xml" cannot be parsed, so nothing is written to the body and sendError gets
		// SC_BAD_REQUEST once.
		assertEquals(0, post(service, "sales", "not xml", errors).length);
		assertEquals(List.of(HttpServletResponse.SC_BAD_REQUEST), errors);
	}

	private static RestScriptPatchingResponse post(ScriptReplacerService service, String projectAreaName, String body)
			throws Exception {
		// Parses the written body as the response; codes sent with sendError are collected into a
		// list that is then dropped.
		return RestScriptPatchingResponse.read(new ByteArrayInputStream(post(service, projectAreaName, body, new ArrayList<>())));
	}

	/** the body written, the codes sent with sendError added to errors */
	private static byte[] post(ScriptReplacerService service, String projectAreaName, String body, List<Integer> errors)
			throws Exception {
		ByteArrayInputStream input = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		// Reads block on the byte array, which answers -1 at its end; isFinished turns true once
		// every byte is read, and the read listener is ignored.
		ServletInputStream servletInput = new ServletInputStream() {
			public int read() {
				return input.read();
			}

			public boolean isFinished() {
				return input.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Every byte the service writes lands in output, which post returns.
		ServletOutputStream servletOutput = new ServletOutputStream() {
			public void write(int b) {
				output.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// Only getParameter("projectAreaName") and getInputStream are answered; every other call
		// returns null.
		HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getParameter projectAreaName", projectAreaName,
				"getInputStream", servletInput));
		// A separate proxy because sendError must record its code; getOutputStream answers
		// servletOutput, every other call null, so a call returning a primitive would fail.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
					if ("sendError".equals(method.getName())) {
						errors.add((Integer) args[0]);
					}
					return "getOutputStream".equals(method.getName()) ? servletOutput : null;
				});
		// The path passed is "/".
		service.perform_POST("/", request, response);
		return output.toByteArray();
	}

	/**
	 * Answers each call named in the map (method name, and its argument if it has one) with its value,
	 * any other with null.
	 */
	private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		// The key is the method name when there are no arguments, else the name, a space and the
		// first argument; getParameter("projectAreaName") looks up "getParameter projectAreaName".
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> answers.get(args == null ? method.getName() : method.getName() + " " + args[0])));
	}
}
