/*
 * Checks that DRF schema generation follows a generic view to its serializer, and that serializer
 * to its model, to build the request and response JSON schemas of a list-create endpoint. Declared
 * serializer fields, model fields pulled in by fields = "__all__", read_only_fields and
 * extra_kwargs write_only together decide which properties reach the request or the response, and
 * which are required.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class DrfSchemaGeneratorTest {
    private val sources = listOf(
        "blog/urls.py" to """
            from django.urls import path
            from .views import ArticleList

            urlpatterns = [path("articles/", ArticleList.as_view())]
        """,
        "blog/views.py" to """
            from rest_framework import generics
            from .serializers import ArticleSerializer

            class ArticleList(generics.ListCreateAPIView):
                serializer_class = ArticleSerializer
        """,
        "blog/serializers.py" to """
            from rest_framework import serializers
            from .models import Article

            class AuthorSerializer(serializers.Serializer):
                name = serializers.CharField()

            class ArticleSerializer(serializers.ModelSerializer):
                tags = serializers.ListField(child=serializers.CharField(), required=False)
                kind = serializers.ChoiceField(choices=[("n", "News"), ("o", "Opinion")])
                editor = AuthorSerializer(read_only=True)

                class Meta:
                    model = Article
                    fields = "__all__"
                    read_only_fields = ["author"]
                    extra_kwargs = {"body": {"write_only": True}}
        """,
        "blog/models.py" to """
            from django.db import models

            class Article(models.Model):
                title = models.CharField(max_length=100)
                body = models.TextField(blank=True)
                created = models.DateTimeField(auto_now_add=True)
                author = models.ForeignKey("auth.User", on_delete=models.CASCADE, null=True)
        """,
    ).map { (path, text) -> ApiSource(path, text.trimIndent()) }

    @Test
    fun `serializer and model fields become the request and response schemas`() {
        // ListCreateAPIView yields exactly one GET and one POST, so keying by method loses
        // nothing.
        val endpoints = ApiScanner().scan(sources).endpoints.associateBy { it.method }
        val create = endpoints.getValue("POST")
        assertEquals("201", create.statusCode)
        @Suppress("UNCHECKED_CAST")
        val request = create.requestBody!!["properties"] as Map<String, Map<String, Any?>>
        // The request holds only writable fields: model fields first, then declared ones. id,
        // auto_now_add created, the read-only author and the read_only editor are dropped. body
        // has blank=True and tags sets required=False, which leaves title and kind required.
        assertEquals(listOf("title", "body", "tags", "kind"), request.keys.toList())
        assertEquals(listOf("title", "kind"), create.requestBody!!["required"])
        // ChoiceField gives an enum of the stored values n and o, not the labels. ListField takes
        // its item schema from the child field.
        assertEquals(mapOf("type" to "string", "enum" to listOf("n", "o")), request["kind"])
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string")), request["tags"])

        @Suppress("UNCHECKED_CAST")
        val response = create.response!!["properties"] as Map<String, Map<String, Any?>>
        // The response drops the write_only body but keeps read-only fields. The nullable
        // ForeignKey author becomes a nullable read-only integer, the nested AuthorSerializer
        // embeds its own properties, and the response has no required list.
        assertEquals(listOf("id", "title", "created", "author", "tags", "kind", "editor"), response.keys.toList())
        assertEquals(mapOf("type" to "integer", "nullable" to true, "readOnly" to true), response["author"])
        assertEquals(mapOf("name" to mapOf("type" to "string")), (response["editor"] as Map<*, *>)["properties"])
        assertNull(create.response!!["required"])

        // The list view returns an array and takes no request body.
        val list = endpoints.getValue("GET")
        assertEquals("array", list.response!!["type"])
        assertNull(list.requestBody)
    }
}
