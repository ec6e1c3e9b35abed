/*
 * Unknown organisation or user ids give 404.
 */
package io.aida.plato.stub

/** The organisation's config and its users. */
fun organisationRoutes(server: StubServer) {
    server.route("GET", "/organisations/{org}") { request ->
        server.find("organisations", request.params["org"]!!) ?: throw HttpError(404, "no organisation")
    }
    server.route("GET", "/organisations/{org}/users/{id}") { request ->
        server.userOf(request)
        server.find("users", request.params["id"]!!) ?: throw HttpError(404, "no user")
    }
}
